/*
 * Loads one track from the game's music pack into a realized MIDI or WAV player and plays it on a
 * separate thread. play rewinds, sets the volume, records the player as the background music and
 * starts a thread whose run starts playback, looping when asked. stopPlayer stops and deallocates
 * it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 播放音乐的类，以线程方式实现的
 * */
public class SoundPlayer extends Thread {
	Thread playThread;// 线程成员
	public Player player; // 播放器
	public boolean loop = false;// 是否循环播放

	/**
	 * The endless loop count is set only on the first repeating start; this flag then stays false
	 * for the object's life.
	 */
	public boolean loopPending = true;
	public SoundPlayer(String soundFile, int fileType) { // 构造器创建一个播放器
		player = createPlayer(soundFile, fileType);
	}

	// 创建播放器成员
	private Player createPlayer(String soundFile, int fileType) {
		// Media or I/O failures leave player null, and the start and stop methods then return
		// early.
		Player player = null;
		try {
			InputStream in = WineBarCanvas.musicPack.openStream(soundFile);
			// Type 1 selects MIDI; any other value is played as WAV.
			if (fileType == 1) {
				player = Manager.createPlayer(in, "audio/midi");
			} else {
				player = Manager.createPlayer(in, "audio/x-wav");
			}
			player.realize();
		} catch (MediaException me) {
		} catch (IOException ioe) {
		}
		return player;
	}

	// 开始播放音乐
	private void startPlayer(boolean repeat) {
		if (player == null) {
			return;
		}
		try {
			if (repeat && loopPending) {
				player.setLoopCount(-1);
				loopPending = false;
			}
			player.start();
		} catch (MediaException me) {
		}
	}

	public void run() { // 线程run方法实现
		startPlayer(loop);
	}

	/**
	 * 从头开始播放
	 * */
	public void play(boolean isRepeat) {
		if (player == null) {
			return;
		}
		try {
			// The level is soundLevel times 30, e.g. 3 gives 90; failures here are ignored along
			// with the rewind.
			setVolume();
			player.setMediaTime(0);
		} catch (Exception ex) {
		}
		loop = isRepeat;
		// The playing track is the background music that stopMusic stops.
		BbsUtil.bgmPlayer = player;
		playThread = new Thread(this);
		playThread.start();
	}

	// 停止并释放播放器
	public void stopPlayer() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.deallocate();
		} catch (MediaException me) {
		}
	}
	
	/**
	 * 设置声音
	 * */
	public void setVolume() {
		((VolumeControl) ((Controllable) player)
				.getControl("VolumeControl"))
				.setLevel(WineBarCanvas.soundLevel * 30);
	}
}
