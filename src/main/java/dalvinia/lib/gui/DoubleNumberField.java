package dalvinia.lib.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
* A text field for editing double values, its background showing whether the value lies within
* its limits (as LongNumberField does for long values).
*/
public class DoubleNumberField extends JTextField implements KeyListener, FocusListener {
    private double highLimit = Double.MAX_VALUE;
    private double lowLimit = -Double.MAX_VALUE;
    private Color withinLimitsColor = Color.WHITE;
    private Color outsideLimitsColor = LongNumberField.INVALID_VALUE_COLOR;

    public DoubleNumberField() {
        super();
        addKeyListener(this);
        addFocusListener(this);
        setColumns(15);
        setText("0.0");
        setToolTip();
    }

    private void setToolTip() {
        setToolTipText("Enter a decimal value, from " + lowLimit + " to " + highLimit + ".");
    }

    public void setMax(double highLimit) {
        this.highLimit = highLimit;
        setBackGroundColour();
        setToolTip();
    }

    public void setMin(double lowLimit) {
        this.lowLimit = lowLimit;
        setBackGroundColour();
        setToolTip();
    }

    private void setBackGroundColour() {
        setBackground(isValueValid() ? withinLimitsColor : outsideLimitsColor);
    }

    public void doLayout() {
        setBackGroundColour();
        super.doLayout();
    }

    public void focusLost(FocusEvent e) {
        setBackGroundColour();
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * @return the number in the field, 0 when the text is not a number
     */
    public double getNumber() {
        try {
            return Double.parseDouble(getText());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets the number, clamped to the limits
     */
    public void setNumber(double number) {
        setText(Double.toString(Math.max(lowLimit, Math.min(highLimit, number))));
        setBackGroundColour();
    }

    public void keyReleased(KeyEvent e) {
        setBackGroundColour();
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Named apart from Component.isValid, which layout uses.
     * @return True if the text is a number within the limits
     */
    public boolean isValueValid() {
        try {
            double number = Double.parseDouble(getText());
            return number >= lowLimit && number <= highLimit;
        } catch (Exception e) {
            return false;
        }
    }
}
