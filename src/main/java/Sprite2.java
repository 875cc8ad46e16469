import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {
    
    int tag = 0;
    byte mode = 5;
    /**
     * Image strips are picked by spriteId. Ids below 11 load a head strip into frames and a body
     * strip into bodies. The listed ids from 11 up load only one whole-figure strip into frames.
     */
    public Sprite2( int id, int t ) {
        variant = t;
	spriteId = id;
        basePath = "/spr"+id+".s";
	ResourceLoader res1 = WineBarCanvas.shopPack, res2=WineBarCanvas.resPack;
        // The default hit box is 15 by 8 at offset (0,30) from the origin. hitTest uses strict
        // bounds, so only x offsets 1 to 14 and y offsets 31 to 37 count.
        hitX=0;hitY=30;
	hitW=15;hitH=8;reach=15;range=35;
	if (spriteId==0){
	    frames=BbsUtil.splitImage(res2.loadImage("/5.i"),15,12);
	    bodies=BbsUtil.splitImage(res2.loadImage("/4.i"),15,25);
	    limit=100;
	    baseX=0;
	    period=1500;
	    lift=25;
	    setState((byte)0);
	}else if(spriteId<=3){
	        frames=BbsUtil.splitImage(res1.loadImage("/"+spriteId+"h.i"),15,13);
		bodies=BbsUtil.splitImage(res1.loadImage("/"+spriteId+"b.i"),15,22);
	    setState((byte)0);
	}else if (spriteId==4||spriteId==5||spriteId==8){
	    frames=BbsUtil.splitImage(res2.loadImage("/"+spriteId+"h.i"),15,10);
	    bodies=BbsUtil.splitImage(res2.loadImage("/"+spriteId+"b.i"),15,25);
	}
	// Sprite 6 loads from shopPack, while 4, 5, 8 and 9 load from resPack.
	if (spriteId==6){
	    frames=BbsUtil.splitImage(res1.loadImage("/6h.i"),15,10);
	    bodies=BbsUtil.splitImage(res1.loadImage("/6b.i"),15,25);
	}
	if (spriteId==9){
	    frames=BbsUtil.splitImage(res2.loadImage("/9h.i"),15,10);
	    bodies=BbsUtil.splitImage(res2.loadImage("/9b.i"),15,26);
	}
	if (spriteId==11){
	    frames=BbsUtil.splitImage(res2.loadImage("/11.i"),14,39);
	}
	if (spriteId==12){
	    frames=BbsUtil.splitImage(res2.loadImage("/12.i"),19,36);
	}
	if (spriteId==13){
		frames=BbsUtil.splitImage(res2.loadImage("/13.i"),18,36);
	    }
		if (spriteId==14){
		frames=BbsUtil.splitImage(res2.loadImage("/14.i"),15,39);
	    }
		if (spriteId==15){
		frames=BbsUtil.splitImage(res2.loadImage("/15.i"),15,36);
     }	
		if (spriteId==16){
		frames=BbsUtil.splitImage(res2.loadImage("/16.i"),18,37);
	    }
		if (spriteId==21){
		frames=BbsUtil.splitImage(res2.loadImage("/21.i"),16,36);
		}
		if (spriteId==22){
		frames=BbsUtil.splitImage(res2.loadImage("/22.i"),14,36);
		}
		if (spriteId==23){
		frames=BbsUtil.splitImage(res2.loadImage("/23.i"),13,33);
		}
		if (spriteId==24){
		frames=BbsUtil.splitImage(res2.loadImage("/24.i"),14,36);
		}
	
        setState((byte)0);
        // Ids below 11 draw the head above the body, so the height adds both strips. Higher ids
        // use frames alone.
        if (spriteId<11){
	    h=frames[0].getHeight()+bodies[0].getHeight();
	}else{
	    h=frames[0].getHeight();
	}
	w=frames[0].getWidth();
        
	reset();
    }
    
    int spriteId;
    
    
    int limit,baseX,cycle;
    long period;
    int lift;
    Image frames[];
    Image bodies[];
    
    public int state=0;
    public void setState(byte s){
        tick=0;
	state=s;        
    }
    /**
     * Clears all movement and offsets. Variant 0 gets mode 6; any other variant gets mode 2 and
     * starts with direction 2.
     */
    public void reset(){
	moveY=moveX=originY=originX=0;
	mode=2;
	if (variant==0) mode=6;
	else sk_right_dir=2;
	isVisible=true;
        ready=true;
    }
    int phase;
    int gap;
    /**
     * The position is shifted by the origin. Direction 1 gives facing 0, directions 2 and 5 give
     * facing 2, and anything else gives facing 1. Only direction 2 draws mirrored.
     */
    public void draw(Graphics g, int x, int y){
        int mirror=0;
	this.frameCount++;
        x+=originX;
	y+=originY;
        drawX=0;drawY=0;
	if(sk_right_dir==5){
			drawX=x;
			drawY=y-drawY;
			facing=2;	
	}else if(sk_right_dir==2){
			   drawX=x-drawX;
			   drawY=y-drawY;
			   facing=2;
	    		   mirror=BbsUtil.mirrorMode;
	}else if(sk_right_dir==1){
			drawX=x;
			drawY=y-drawY;
			facing=0;
	}else{
			drawX=x;
			drawY=y-drawY;
			facing=1;
	}
	switch(state){
	case 3:
	    // tick&3 cycles through 0 to 3, indexing the four-entry walk sequences, so the walk loop
	    // repeats every four ticks.
	    phase=tick&3;
	    switch ( facing ){
	    case 0:
	        frameIndex=frameSeqLeft[phase];
		break;
	    case 1:
	        frameIndex=frameSeqMid[phase];
		break;
	    default:
	        frameIndex=frameSeqRight[phase];
		break;
	    }
	    // sprites other than 0 animate every second frame
	    if (spriteId == 0||(frameCount%2==0))   ++tick;
	    break;
	case 0:
	    // Standing uses frame 0, 3 or 6, the frame just before each facing's walk sequence (1-2,
	    // 4-5, 7-9).
	    frameIndex=facing*3;
	    break;
	}
	// The left edge is kept at x 6 or more.
	if (drawX<6) drawX=6;
	if ( spriteId == 3||spriteId==2||spriteId==1 ){
		// swing is phase>>1, so 0 or 1. For sprites 1 to 3 facing 0, the body shifts the other
		// way.
		if ( facing==0 ) swing=-(phase>>1);
		else swing=phase>>1;
	} else
	    swing=phase>>1;
        if(isVisible)
	if (spriteId>10) {
	               // The shadow sits 6 pixels above the figure's bottom. Ids 12 and 16 shift it 3
	               // pixels right.
	               WineBarCanvas.drawShadow(g,drawX+((spriteId==12||spriteId==16)?3:0),drawY+frames[0].getHeight()-6);//bottom shadow
		       WineBarCanvas.drawImage(g,frames[0],drawX,drawY,0);
	}else{
	       WineBarCanvas.drawShadow(g,drawX,drawY+bodies[0].getHeight()+frames[0].getHeight()-6);
	       WineBarCanvas.drawImage(g,frames[facing],drawX,drawY,mirror);
	       // For facings 0 and 1, the body draw mode is (phase>>1)<<1, which is 0 or 2 through the
	       // walk cycle.
	       if (facing<2  )
	            WineBarCanvas.drawImage(g,bodies[frameIndex],drawX-swing,drawY+frames[0].getHeight(),((phase>>1)<<1));
	       else
		   if(mirror==0)WineBarCanvas.drawImage(g,bodies[frameIndex],drawX,drawY+frames[0].getHeight(),0);
		   else WineBarCanvas.drawImage(g,bodies[frameIndex],drawX,drawY+frames[0].getHeight(),mirror);
	 }
    }
    String basePath;
    public static byte[] frameSeqLeft={ 1,2,2,1 },
    frameSeqMid={ 4,5,5,4},        
    frameSeqRight={ 7,8,9,8 };	
    int tick;
    public byte rest=5;
    int swing;
    int frameIndex;
    int w, h;
    int moveX,moveY;
    int originX,originY;
    int drawX,drawY;
    boolean paused=false;
    boolean hit=false;
    boolean dead=false;
    boolean ready,isVisible;
    int variant;
    byte hitDelay;
    int timer;
    
    /**
     * Moves only while moveX or moveY is inside the given bounds. At a bound it returns without
     * stepping. Direction 5 is left, 2 right, 1 down and 6 up.
     */
    public void move(int dir, int left, int up, int right, int down){
        switch(dir){
	case 5:
	    if ( moveX>left ) moveX-=step;
	    else return;
	    break;
	case 2:
	    if ( moveX<right ) moveX+=step;
	    else return;
	    break;
	case 1: 
	    if ( moveY<down ) moveY+=step;
	    else return;
	    break;
	case 6: 
	    if ( moveY>up ) moveY-=step;
	    else return;
	    break;
	}
	step(dir);
    }
    int repeat;
    int step=1;
    /**
     * Shifts the drawing origin by step with no bounds check. Only move() keeps the offsets within
     * limits.
     */
    public void step(int dir){
	switch(dir){
	case 5:
	    originX-=step;
	    break;
	case 2:
	    originX+=step;
	    break;
	case 1: 
	    originY+=step;
	    break;
	case 6: 
	    originY-=step;
	    break;
	}
    }
    
    long frameCount;
     
     int speed=2;
    byte hitY,hitX,hitW,hitH,reach,range;
    /**
     * An invisible sprite is never hit, and points on the box edge do not count.
     */
    public boolean hitTest(int x, int y){
	if (isVisible&&(x>originX+ hitX&&y>originY+ hitY&&x<originX + hitX+hitW&&y<originY + hitY+hitH)) return true;
	return false;
    }
    /**
     * Values other than 1, 2, 5 and 6 leave the direction unchanged.
     */
    public void setPose(int d){
	switch ( d ){
	case 6:
	    sk_right_dir=6;
	    break;
	case 1:
	    sk_right_dir=1;
	    break;
	case 2:
	    sk_right_dir=2;
	    break;
	case 5:
	    sk_right_dir=5;
	    break;
	}
    }
    // turns to the opposite direction
    public void turn(int d){
	switch ( d ){
	case 6:
	    setPose(1); 
	    break;
	case 1:
	    setPose(6);
	    break;
	case 2:
	    setPose(5);
	    break;
	case 5:
	    setPose(2);
	    break;
	}
    }
    byte sk_right_dir=0;
    byte facing;
}
