import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class HelpForm
  extends Form
  implements CommandListener
{
  public HelpForm( int index )
  {
    // index is offset by 2 into mainMenuItems but used directly in helpText. The form shows itself
    // at once.
    super( WineBarCanvas.mainMenuItems[index+2] );
    addCommand( new Command( "返回", Command.BACK, 0 ) );
    // set up this Displayable to listen to command events
    setCommandListener( this );
    // add the text to the Form
    append( WineBarCanvas.helpText[index] );
    GameMidlet.display.setCurrent(this);
  }

/**
 * Any command returns to the game canvas.
 */
public void commandAction( Command c, Displayable s )
{
  GameMidlet.display.setCurrent( GameMidlet.canvas );
}
}
