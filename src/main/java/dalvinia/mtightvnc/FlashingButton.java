/*
 * Makes a button blink between its starting background and a flash colour, red by default, on a
 * repeating Swing timer.
 */
package dalvinia.mtightvnc;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.Timer;

public class FlashingButton extends JButton implements ActionListener {


	private int delayMilliSeconds = 1000;
	private boolean flashing;
	private Timer timer;
	private boolean orgState;
	private Color orgColor;
	private Color otherColor = Color.red;
	
	public FlashingButton() {
		super();
		orgColor = getBackground();
	}
	
	public void enableFlash(boolean flashing) {
		this.flashing = flashing;
		// The timer is made once, on the first call, and then keeps running. The period is read
		// only here, so setFlashPeriod must be called before the first enableFlash.
		if(timer==null){
			timer  = new Timer(delayMilliSeconds, this);
			timer.setRepeats(true);
			timer.start();
		}
	}
	
	public boolean isFlashing() {
		return flashing;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (flashing) {
			if (orgState) {
				setBackground(otherColor);
				orgState = false;
			}
			else {
				setBackground(orgColor);
				orgState = true;
			}
			
		}
		else {
			// With flashing off, each tick restores the original colour.
			setBackground(orgColor);
			orgState = true;
		}
	}

	public void setFlashColor(Color otherColor) {
		this.otherColor = otherColor;
	}
	
	public void setFlashPeriod(int delayMilliSeconds)  {
		this.delayMilliSeconds = delayMilliSeconds;
	}

	public void finalize() {
		if(timer!=null)
			timer.stop();
		timer = null;
		orgColor = null;
		otherColor = null;
	}
}
