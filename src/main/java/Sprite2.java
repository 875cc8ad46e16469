import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {
    
    int role = 0;
    byte faceDir = 5;
    /**
     * Image strips are picked by type. Ids below 11 load a head strip into bodyFrames and a body
     * strip into legFrames. The listed ids from 11 up load only one whole-figure strip into
     * bodyFrames.
     */
    public Sprite2( int id, int t ) {
        this.id = t;
	type = id;
        script = "/spr"+id+".s";
	ResourceLoader shopPack = WineBarCanvas.shopPack, resPack=WineBarCanvas.resPack;
        // The default hit box is 15 by 8 at offset (0,30) from the origin. contains uses strict
        // bounds, so only x offsets 1 to 14 and y offsets 31 to 37 count.
        boxX=0;boxY=30;
	boxWidth=15;boxHeight=8;reach=15;range=35;
	if (type==0){
	    bodyFrames=BbsUtil.splitImage(resPack.loadImage("/5.i"),15,12);
	    legFrames=BbsUtil.splitImage(resPack.loadImage("/4.i"),15,25);
	    stamina=100;
	    charm=0;
	    money=1500;
	    mood=25;
	    setState((byte)0);
	}else if(type<=3){
	        bodyFrames=BbsUtil.splitImage(shopPack.loadImage("/"+type+"h.i"),15,13);
		legFrames=BbsUtil.splitImage(shopPack.loadImage("/"+type+"b.i"),15,22);
	    setState((byte)0);
	}else if (type==4||type==5||type==8){
	    bodyFrames=BbsUtil.splitImage(resPack.loadImage("/"+type+"h.i"),15,10);
	    legFrames=BbsUtil.splitImage(resPack.loadImage("/"+type+"b.i"),15,25);
	}
	// Sprite 6 loads from shopPack, while 4, 5, 8 and 9 load from resPack.
	if (type==6){
	    bodyFrames=BbsUtil.splitImage(shopPack.loadImage("/6h.i"),15,10);
	    legFrames=BbsUtil.splitImage(shopPack.loadImage("/6b.i"),15,25);
	}
	if (type==9){
	    bodyFrames=BbsUtil.splitImage(resPack.loadImage("/9h.i"),15,10);
	    legFrames=BbsUtil.splitImage(resPack.loadImage("/9b.i"),15,26);
	}
	if (type==11){
	    bodyFrames=BbsUtil.splitImage(resPack.loadImage("/11.i"),14,39);
	}
	if (type==12){
	    bodyFrames=BbsUtil.splitImage(resPack.loadImage("/12.i"),19,36);
	}
	if (type==13){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/13.i"),18,36);
	    }
		if (type==14){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/14.i"),15,39);
	    }
		if (type==15){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/15.i"),15,36);
     }	
		if (type==16){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/16.i"),18,37);
	    }
		if (type==21){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/21.i"),16,36);
		}
		if (type==22){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/22.i"),14,36);
		}
		if (type==23){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/23.i"),13,33);
		}
		if (type==24){
		bodyFrames=BbsUtil.splitImage(resPack.loadImage("/24.i"),14,36);
		}
	
        setState((byte)0);
        // Ids below 11 draw the head above the body, so the height adds both strips. Higher ids
        // use bodyFrames alone.
        if (type<11){
	    height=bodyFrames[0].getHeight()+legFrames[0].getHeight();
	}else{
	    height=bodyFrames[0].getHeight();
	}
	width=bodyFrames[0].getWidth();
        
	reset();
    }
    
    int type;
    
    
    int stamina,charm,cycle;
    long money;
    int mood;
    Image bodyFrames[];
    Image legFrames[];
    
    public int state=0;
    public void setState(byte s){
        tick=0;
	state=s;        
    }
    /**
     * Clears all movement and offsets. Id 0 gets faceDir 6; any other id gets faceDir 2 and
     * starts with direction 2.
     */
    public void reset(){
	screenY=screenX=posY=posX=0;
	faceDir=2;
	if (id==0) faceDir=6;
	else moveDir=2;
	active=true;
        ready=true;
    }
    int phase;
    int gap;
    /**
     * The position is shifted by the origin. Direction 1 gives facing 0, directions 2 and 5 give
     * facing 2, and anything else gives facing 1. Only direction 2 draws mirrored.
     */
    public void paint(Graphics g, int x, int y){
        int mirror=0;
	this.frameCount++;
        x+=posX;
	y+=posY;
        drawX=0;drawY=0;
	if(moveDir==5){
			drawX=x;
			drawY=y-drawY;
			facing=2;	
	}else if(moveDir==2){
			   drawX=x-drawX;
			   drawY=y-drawY;
			   facing=2;
	    		   mirror=BbsUtil.FLIP_HORIZONTAL;
	}else if(moveDir==1){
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
	    if (type == 0||(frameCount%2==0))   ++tick;
	    break;
	case 0:
	    // Standing uses frame 0, 3 or 6, the frame just before each facing's walk sequence (1-2,
	    // 4-5, 7-9).
	    frameIndex=facing*3;
	    break;
	}
	// The left edge is kept at x 6 or more.
	if (drawX<6) drawX=6;
	if ( type == 3||type==2||type==1 ){
		// swing is phase>>1, so 0 or 1. For sprites 1 to 3 facing 0, the body shifts the other
		// way.
		if ( facing==0 ) swing=-(phase>>1);
		else swing=phase>>1;
	} else
	    swing=phase>>1;
        if(active)
	if (type>10) {
	               // The shadow sits 6 pixels above the figure's bottom. Ids 12 and 16 shift it 3
	               // pixels right.
	               WineBarCanvas.drawShadow(g,drawX+((type==12||type==16)?3:0),drawY+bodyFrames[0].getHeight()-6);//bottom shadow
		       WineBarCanvas.drawFlipped(g,bodyFrames[0],drawX,drawY,0);
	}else{
	       WineBarCanvas.drawShadow(g,drawX,drawY+legFrames[0].getHeight()+bodyFrames[0].getHeight()-6);
	       WineBarCanvas.drawFlipped(g,bodyFrames[facing],drawX,drawY,mirror);
	       // For facings 0 and 1, the body draw mode is (phase>>1)<<1, which is 0 or 2 through the
	       // walk cycle.
	       if (facing<2  )
	            WineBarCanvas.drawFlipped(g,legFrames[frameIndex],drawX-swing,drawY+bodyFrames[0].getHeight(),((phase>>1)<<1));
	       else
		   if(mirror==0)WineBarCanvas.drawFlipped(g,legFrames[frameIndex],drawX,drawY+bodyFrames[0].getHeight(),0);
		   else WineBarCanvas.drawFlipped(g,legFrames[frameIndex],drawX,drawY+bodyFrames[0].getHeight(),mirror);
	 }
    }
    String script;
    public static byte[] frameSeqLeft={ 1,2,2,1 },
    frameSeqMid={ 4,5,5,4},        
    frameSeqRight={ 7,8,9,8 };	
    int tick;
    public byte rest=5;
    int swing;
    int frameIndex;
    int width, height;
    int screenX,screenY;
    int posX,posY;
    int drawX,drawY;
    boolean paused=false;
    boolean hit=false;
    boolean dead=false;
    boolean ready,active;
    int id;
    byte hitDelay;
    int timer;
    
    /**
     * Moves only while screenX or screenY is inside the given bounds. At a bound it returns without
     * stepping. Direction 5 is left, 2 right, 1 down and 6 up.
     */
    public void moveWithin(int dir, int left, int up, int right, int down){
        switch(dir){
	case 5:
	    if ( screenX>left ) screenX-=step;
	    else return;
	    break;
	case 2:
	    if ( screenX<right ) screenX+=step;
	    else return;
	    break;
	case 1: 
	    if ( screenY<down ) screenY+=step;
	    else return;
	    break;
	case 6: 
	    if ( screenY>up ) screenY-=step;
	    else return;
	    break;
	}
	shift(dir);
    }
    int repeat;
    int step=1;
    /**
     * Shifts the drawing origin by step with no bounds check. Only moveWithin() keeps the offsets within
     * limits.
     */
    public void shift(int dir){
	switch(dir){
	case 5:
	    posX-=step;
	    break;
	case 2:
	    posX+=step;
	    break;
	case 1: 
	    posY+=step;
	    break;
	case 6: 
	    posY-=step;
	    break;
	}
    }
    
    long frameCount;
     
     int speed=2;
    byte boxY,boxX,boxWidth,boxHeight,reach,range;
    /**
     * An invisible sprite is never hit, and points on the box edge do not count.
     */
    public boolean contains(int x, int y){
	if (active&&(x>posX+ boxX&&y>posY+ boxY&&x<posX + boxX+boxWidth&&y<posY + boxY+boxHeight)) return true;
	return false;
    }
    /**
     * Values other than 1, 2, 5 and 6 leave the direction unchanged.
     */
    public void setDirection(int d){
	switch ( d ){
	case 6:
	    moveDir=6;
	    break;
	case 1:
	    moveDir=1;
	    break;
	case 2:
	    moveDir=2;
	    break;
	case 5:
	    moveDir=5;
	    break;
	}
    }
    // turns to the opposite direction
    public void face(int d){
	switch ( d ){
	case 6:
	    setDirection(1); 
	    break;
	case 1:
	    setDirection(6);
	    break;
	case 2:
	    setDirection(5);
	    break;
	case 5:
	    setDirection(2);
	    break;
	}
    }
    byte moveDir=0;
    int fondnessA,fondnessB,fondnessC;
    boolean metA,metB,metC;
    int backDir;
    byte facing;
}
