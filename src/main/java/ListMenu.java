/*
 * Draws a grid menu of optional icons and text labels inside a framed panel, showing a window of
 * rows over the items and moving a cursor on key presses. The constructor sizes the grid and makes
 * the menu the focused one. paint reads the cursor, topRow and focused fields that handleKey
 * updates. Choices and edge moves go out through the static listener, which every menu shares.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {
    
    public Image icons[];
    public String items[];
    public int rows,cols;
    public static ItemListener listener;//null when nobody listens.
    public String captionLines[]=null;
    public String tooltips[];
    public int  originX,originY;
    /**
     * Subtracted from each cell's y position when icons and labels are drawn.
     */
    int labelY;
    public boolean  enabled=true;
    public int cellWidth,cellHeight;
    public boolean showFrame=true;
    public byte labelAlign;
    public boolean clipped;
    /**
     * Number of items: items.length, or 0 when items is null.
     */
    public int count;
//cursor: -1 none, otherwise the current selected index.
    int cursor=-1;
    int textColor=0xffffff;

    /**
     * First grid row shown; paint draws rows topRow to topRow+rows-1.
     */
    int topRow;
    /**
     * rowCount is the total number of rows needed for count; animTick drives the pulsing highlight
     * colour.
     */
    int rowCount,animTick;
    boolean visible;
    static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
/**creates a menu with the given caption, items, position, rows, columns and cell width.*/
    public ListMenu(String caption, String[] items, int x, int y, int rows, int cols, int w) {
        this.items=items;
        setLayout( this.items ==null?0:this.items.length,x,y,rows,cols );

        // Replaces the default width of 35 that setLayout set; the height stays 22.
        cellWidth=w;
        // Caption lines wrap to the panel width less 16, so cellWidth must already be final here.
        if (caption!=null) captionLines = WineBarCanvas.wrapText(caption, contentWidth()-16);
        resetCursor();

        activate();
    }
    public void centerX(){
	originX=(WineBarCanvas.screenWidth-contentWidth())/2;
    }
    public void centerY(){
	originY=(WineBarCanvas.screenHeight-contentHeight())/2;
    }
    public int contentWidth(){
    	// Example: width 35 and 3 columns give 117.
    	return cellWidth*cols+12;
    }    
    public int contentHeight(){
	int tempCaptionHeight=0;
	// Each caption line adds 14 pixels; 2 rows of 22 plus 1 line give 44+14+16 = 74.
	if (captionLines!=null) tempCaptionHeight = 14*captionLines.length;
	return cellHeight*rows+tempCaptionHeight+16;
    }    
    private void setLayout(int count, int x, int y, int rows, int cols) {
        this.count=count;
        originX=x;originY=y;this.cols=cols;this.rows=rows;
        this.cellWidth=35;
        this.cellHeight=22;
        // Rounds up, so 7 items in 3 columns need 3 rows; cols must not be 0 or the division
        // throws.
        rowCount = this.count/this.cols;
        if (this.cols*rowCount<this.count) ++rowCount;
    }
    public void resetCursor(){
        topRow=0;cursor=0;
    }


/**CallBack for event dispatching listener.*/
protected final void notifyItem(int chosen,int event){
    if ( listener!=null ) listener.onItem( this,chosen,event );
}
static ListMenu focused;
/**makes this menu the focused one and shows it.*/
public void activate(){
    // focused is shared by all menus, so activating one takes the cursor highlight away from the
    // one before.
    focused = this;
    setVisible(true);
}
int gridGap=2;
    public void setVisible(boolean b) {
	// While needsLayout is set, showing the menu recentres it horizontally using the current
	// width.
	if ( needsLayout )
	    this.centerX();
	visible = b;
    }
    int[] cellX,cellY,cellW,cellH;
    
    boolean selectedHilite;
    boolean needsLayout=true;
    public int scale=1;
    public void paint( Graphics g ){
	if ( !visible ) return;
	        // Advances the highlight pulse on each paint and wraps it back to 0 once it passes
	        // 10000.
	        animTick+=70;
		if (animTick>10000) animTick=0;
	    
	int capHeight,baseX =0;
            if (captionLines==null) capHeight=0;
               else{
            capHeight = captionLines.length*14+2;
               }
	    if ( showFrame ) 
		if (rows==0||cols==0||items==null) 
		    WineBarCanvas.drawPanel( g,originX,originY,cellWidth*cols+24,cellHeight*rows+6+capHeight+20);
		else
                    WineBarCanvas.drawPanel( g,originX,originY,cellWidth*cols+24,cellHeight*rows+8+capHeight+20);

	if ( captionLines != null ){
		    
		    g.setColor( 0xffffff );	//white
		    for ( int i = 0; i < captionLines.length; ++i )
			g.drawString( captionLines[i], originX+5, originY + i*13+5, 20  );
		}    
	// The clip stops cells from drawing outside the panel; the full-screen clip is restored at the
	// end of paint.
	if (clipped)
            g.setClip(originX+3,originY+3,contentWidth()-6,contentHeight()-6);
	baseX=0;
	for ( int ya = topRow,ind,lx,ly,xOffset=0,left,fw,yOffset=0; ya < topRow+rows; ++ya ){
	    for ( int xa = 0; xa < cols; ++xa ){							
		left = originX + xOffset + baseX+ cellWidth * xa;
		fw=cellWidth;
		ly=originY + yOffset+ cellHeight*(ya-topRow)+capHeight;
		// The item index runs row by row over the whole grid, not over the visible window.
		ind = ya*cols + xa;
		if (icons!=null&&ind<icons.length){
		    //draw background.
		    if (cellX==null==true){
			g.setColor(0);
			g.fillRect(left+baseX+5,ly - labelY+5,fw-gridGap, cellHeight-gridGap);
			if(icons[ind]!=null)
                            WineBarCanvas.drawImg(g,icons[ind],
                                centeredPos(left+baseX+5,fw, icons[ind].getWidth()),
                                centeredPos(ly - labelY+5,cellHeight,icons[ind].getHeight())
                                );
			if (cursor==ind&&focused==this){
			    if (selectedHilite)
	                    g.setColor(animTick%0xff,animTick%0xff,  0);
			    else
				g.setColor(0xffff00);
	                    g.drawRoundRect(left+baseX+4,ly-labelY+4,cellWidth,cellHeight,3,3);  
		        }
		    }else{//redefined!
			if (icons[ind]!=null)
                            WineBarCanvas.drawImg(g,icons[ind],
                                centeredPos(cellX[ya],cellW[ya], icons[ind].getWidth())+1,
                                cellY[ya]+(cellH[ya]-icons[ind].getHeight())/2+1);
			if (cursor==ind&&focused==this){
			    
                            if ( selectedHilite ) {
			    g.setColor(animTick%0xff,animTick%0xff,  0);
	                    g.drawRoundRect(cellX[ya]-1,cellY[ya]-1,cellW[ya]+2,cellH[ya]+2,3,3);
			    }else{
			    	g.setColor(0xffff00);
			    }
                            g.drawRoundRect(cellX[ya],cellY[ya],cellW[ya],cellH[ya],3,3);
		    }
		}
		}
		if ( items != null ){
		    lx = 0;
                    if (clipped)
                      g.setColor(0);
                    else
                      g.setColor(0x998000);
		    
                    if ( labelAlign == Graphics.HCENTER && ind < items.length )
                        lx = ( cellWidth*cols-WineBarCanvas.textWidth( items[ind], WineBarCanvas.smallFont ) )/2-5;
                                
                    // Colours apply in order: red for the cursor, otherwise textColor, and then
                    // white for a disabled menu, which wins over both.
                    if (cursor==ind)
                      g.setColor(0xff0000);
                    else{
                      g.setColor(textColor);
                     }
                    if (!enabled){
                        g.setColor(0xffffff);
                    }
                    if (labelAlign ==Graphics.HCENTER && ind < items.length
                    ){
			// For centred labels the offset is half the spare row width less 15; this second value
			// is the one that gets drawn.
			lx = ( cellWidth*cols-WineBarCanvas.textWidth( items[ind], WineBarCanvas.smallFont) )/2-15;
                    }
                    if ( ind < items.length )
                        g.drawString( items[ind], baseX+lx+left+26,ly-labelY+15, 20 );

		}
		// The tooltip sits 16 pixels above the cursor's cell.
		if (cursor==ind&&tooltips!=null){
		    WineBarCanvas.drawText(g,tooltips[ind],left,ly-16,0,0xffffff);
		}
	    }
        }            
	 g.setClip(0, 0, WineBarCanvas.screenWidth, WineBarCanvas.screenHeight);  
    }
// position that centers a length within a cell
    private int centeredPos(int point, int cell,int len){
	// Example: a cell of 35 and a length of 16 place the item at point+9.
	return point+(cell-len-1)/2;
    }
// selected index, or -1
    public int selectedIndex(){
        // The cursor can sit past the last item in a partial last row, so any cursor out of range
        // gives -1.
        return count>0&&cursor<count?cursor:-1;
    }
    public void handleKey(int key){
        
	// Taking the absolute value lets negative key codes match the same cases.
	int kCode = Math.abs(key);
        if (!enabled) return;
	// Confirm sends the selected index as the event argument with chosen 0, and sends nothing when
	// no item is selected; the direction switch still runs afterwards.
	if ( WineBarCanvas.isConfirmKey( kCode ) )
	    if(selectedIndex()>=0)
	    notifyItem(0,selectedIndex());
	switch ( kCode ){
            case 1:
            case Canvas.KEY_NUM2:
	    // Scrolls the view up one row while the cursor is in its top half, then steps up a row.
	    // From the top row it jumps to the last item and shows the bottom rows unless wrapAround
	    // is set. Example: 7 items, 3 columns, 2 visible rows and cursor 1 give cursor 6 and
	    // topRow 1.
	    if (rowCount>1){
                if (topRow>0&&(cursor/cols-topRow)<=rows/2)
                  topRow--;
		if (cursor>=cols){
                        cursor-=cols;
                }
                else{
		    if (!wrapAround)
			{cursor=count-1;
                        topRow=Math.max(rowCount-rows,0);}
		}
	    }
	    break;
            case 2:
	    case Canvas.KEY_NUM8:
	    if (rowCount>1){
                //auto scroll.
                if (rowCount-topRow>rows&&(cursor/cols-topRow)>=rows/2)
                  topRow++;
		// Stepping down from the second-last row can pass count in a partial last row: 7 items in
		// 3 columns take cursor 5 to 8.
		if (cursor<(rowCount-1)*cols)
                  cursor+=cols;
		else{
		    if (!wrapAround){
                        cursor=0;topRow=0;
		    }
		}
	    }
	    break;
            
            case Canvas.KEY_NUM4:
	    case 3:
	    // With wrapAround set, moving left out of column 0 keeps the cursor where it is and sends
	    // chosen -1.
	    if (cols>1){
		if (cursor==0&&wrapAround) 
		    notifyItem(-1, 0);
                    
		if (cursor>=1){
		    --cursor;
		    if (wrapAround&&cursor%cols==cols-1){
			cursor++;
			notifyItem(-1, 0);
		    }
		}
		else{
		    if (!wrapAround){
			cursor=count-1;
                        topRow=Math.max(rowCount-rows,0);
                       }
		}
	    }
	    break;
	case Canvas.KEY_NUM6:
	case 4:
	    if (cols>1){
		// With wrapAround set, moving right out of the last column is undone and sends chosen -2;
		// without it, the last grid cell goes back to cell 0.
		if (cursor<(rowCount*cols-1)){
		    ++cursor;
		    if (wrapAround&&cursor%cols==0){
			cursor--;
			notifyItem(-2, 0);
		    }
		}
		else{
		    if (!wrapAround){
                        cursor=0;topRow=0;			
		    }
		}                        
	    }
	    break;
	}
    }
    /**
     * When set, edge moves report to the listener instead of jumping, and up and down stop at the
     * first and last rows.
     */
    boolean wrapAround;
};
