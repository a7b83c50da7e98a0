/*
 * MIDlet entry point: the first start creates and shows the GameScreen, and later starts resume it
 * via showNotify. Pause hides it and appends a marker to GameScreen.trace.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ben10_AlienHunterMIDlet extends MIDlet {
	
	private GameCanvas gc;
	
	public void startApp() {
		if (gc == null) {
			gc = new GameScreen(this);
			Display.getDisplay(this).setCurrent(gc);	
			return;					
		}
		gc.showNotify();
	}
		
	public void destroyApp(boolean unconditional) {
		gc.quit(3);
	}

	public void pauseApp() {
		gc.hideNotify();
		GameScreen.trace = new StringBuffer(String.valueOf(GameScreen.trace)).append(":PA:").toString();
	}
}
