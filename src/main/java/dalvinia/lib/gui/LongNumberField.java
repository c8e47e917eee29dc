package dalvinia.lib.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
* A class that allows the easy editing of 64 bit values with various bases
*/
public class LongNumberField extends JTextField implements KeyListener, FocusListener {
    /* A colour to show that a choice is invalud */
    public static Color INVALID_VALUE_COLOR = Color.getHSBColor(Color.RED.getRGB(), .25f, 1.0f);

    /**
     * The last text recorded by keyReleased, valid or not.
     */
    private String saveText = "";
    /**
     * The defaults span the whole long range, so every parsable value is within limits until
     * setMin or setMax narrows them.
     */
    private long highLimit = Long.MAX_VALUE;
    private long lowLimit = Long.MIN_VALUE;
    /**
     * Parsing accepts any radix Long.parseLong does. Only 2, 8, 10 and 16 are formatted by
     * setNumber and setToolTip; any other radix makes setNumber write an empty string.
     */
    private int radix;
    private Color withinLimitsColor;
    private Color outsideLimitsColor;

    /**
     * Constructs a text field for entering long values in the given
     * radix, with the background colour showing whether the value
     * lies within the given limits.
     */
    public LongNumberField(int radix, long lowLimit, long highLimit) {
        super();
        this.radix = radix;
        addKeyListener(this);
        setColumns(15);
        addFocusListener(this);
        // Limits are applied after this, so limits that exclude 0 make the field start in the
        // outside-limits colour.
        setText("0");
        withinLimitsColor = Color.WHITE;
        outsideLimitsColor = INVALID_VALUE_COLOR;
        // setMin and setMax below replace this text with the range tool tip.
        setToolTipText("Enter any value you wish here.");
        setMin(lowLimit);
        setMax(highLimit);
    }

    public LongNumberField(int radix) {
        this(radix, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public LongNumberField() {
        this(10, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * For radix 2, 8 and 16 the limits print as unsigned two's complement. For example,
     * Long.toHexString(-1) gives ffffffffffffffff, so negative limits show no minus sign.
     */
    private void setToolTip() {
        String minStr = "";
        String maxStr = "";
        String valueType = "";

        switch (radix) {
            case 2:
                minStr = Long.toBinaryString(lowLimit);
                maxStr = Long.toBinaryString(highLimit);
                valueType = "binary";
                break;
            case 8:
                minStr = Long.toOctalString(lowLimit);
                maxStr = Long.toOctalString(highLimit);
                valueType = "octal";
                break;
            case 10:
                minStr = Long.toString(lowLimit);
                maxStr = Long.toString(highLimit);
                valueType = "decimal";
                break;
            case 16:
                minStr = Long.toHexString(lowLimit);
                maxStr = Long.toHexString(highLimit);
                valueType = "hexadecimal";
                break;

        }
        setToolTipText("Enter a " + valueType + " value, from " + minStr + " to " + maxStr + ".");
    }

    /**
     * Set the maximum allowable value
     * @param highLimit The maximum allowable value
     */
    public void setMax(long highLimit) {
        this.highLimit = highLimit;
        setBackGroundColour();
        setToolTip();
    }

    /**
     * Set the minimum allowable value
     * @param lowLimit The minimum allowable value
     */
    public void setMin(long lowLimit) {
        this.lowLimit = lowLimit;
        setBackGroundColour();
        setToolTipText("Max value = " + highLimit + ", Min value = " + lowLimit);
        setToolTip();
    }

    /**
     * Set the background colour when the entered value is within limits
     * @param withinLimitsColor The colour whrn within limits
     */
    public void setWithinLimitsColor(Color withinLimitsColor) {
        this.withinLimitsColor = withinLimitsColor;
        setBackGroundColour();
    }

    /**
     * Set the background colour when the entered value is outside the limits
     * @param outsideLimitsColor The background colour when outside the limits
     */
    public void setOutsideLimitsColor(Color outsideLimitsColor) {
        this.outsideLimitsColor = outsideLimitsColor;
        setBackGroundColour();
    }

    /**
     * Get the maximum allowable value
     * @return the maximum allowable value
     */
    public long getMax() {
        return highLimit;
    }

    /**
     * Get the minimum allowable value
     * @return the minimum allowable value
     */
    public long getMin() {
        return lowLimit;
    }

    /**
     * Get the background colour when withing within the limits
     * @return The background colour when withing within the limits
     */
    public Color getWithinLimitsColor() {
        return withinLimitsColor;
    }

    /**
     * Get the background colour when the entered value is outside the limits
     * @return The background colour when the entered value is outside the limits
     */
    public Color getOutsideLimitsColor() {
        return outsideLimitsColor;
    }

    /**
     * Unparsable text counts as 0 through getNumber, so it is coloured as if the value were 0.
     */
    private void setBackGroundColour() {
        long number = getNumber();

        if (
            (number > highLimit)
            | (number < lowLimit)
        ) {
            setBackground(outsideLimitsColor);
        } else {
            setBackground(withinLimitsColor);
        }
    }

    /**
     * Set the background colour
     */
    public void doLayout() {
        // Recolouring on layout keeps the background in step with text set directly through
        // setText.
        setBackGroundColour();
        super.doLayout();
    }


    public synchronized void focusLost(FocusEvent e) {
        setBackGroundColour();
    }


    public void focusGained(FocusEvent e) {

    }

    /**
     * Get the number that is represented in the field
     * @return The number that is represented in the field
     */
    public long getNumber() {
        // Empty text, a lone "-", wrong digits or a value outside the long range all return 0
        // rather than throwing.
        long number = 0;
        try {
            number = Long.parseLong(getText(), radix);
        } catch (Exception e) {
            try {
                if (getText() == null) {
                    if (getText().length() > 0) {
                        setText(saveText);
                    }
                }
            } catch (Exception e1) {
                // ignore we just dont store the previous value or update the field
            }
        }
        return number;
    }

    /**
     * Set the number that is represented in the field
     * @param number The number to be represented in the field
     */
    public void setNumber(long number) {
        // Out-of-range values are clamped by recursing once with the limit itself. This needs
        // lowLimit <= highLimit; otherwise the two branches keep calling each other.
        if (number < lowLimit) {
            setNumber(lowLimit);
        } else if (number > highLimit) {
            setNumber(highLimit);
        } else {
            String str = "";
            // Negative values are written with a minus sign, as getNumber parses them back.
            if (radix == 2) {
                str = Long.toString(number, 2);
            }

            if (radix == 8) {
                str = Long.toString(number, 8);
            }

            if (radix == 10) {
                str = Long.toString(number);
            }

            if (radix == 16) {
                str = Long.toString(number, 16);
            }
            setText(str);
        }

        setBackGroundColour();
    }

    /**
     * Allow the key to be released, parsing the text in the field
     * @param e The key event that was released
     */
    public synchronized void keyReleased(KeyEvent e) {
        // A lone "-" is skipped because it is the start of a negative number.
        try {
            if (getText().length() > 0) {
                if (getText().compareTo("-") != 0) {
                    getNumber();
                }
            }
        } catch (NumberFormatException ex) {
            setText(saveText);
        }
        // Whatever text now stands becomes the fallback text.
        saveText = getText();

        setBackGroundColour();

    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Determine whether the current value is valid or not. Named apart from Component.isValid,
     * which layout uses.
     * @return True if the current value is valid
     */
    public boolean isValueValid() {
        // Unparsable text counts as 0, so it is reported valid whenever 0 lies within the limits.
        long number = getNumber();

        if (
            (number < lowLimit)
            | (number > highLimit)
        ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Setup an exception to be thrown if the entered value is invalid base on the limits that are turned
     * @param errorMessage the error message to be thrown if the value if invalid
     * @throws Exception if the entered value is invalid
     */
    public void exceptionCheck(String errorMessage) throws Exception {
        if (!isValueValid()) {
            throw new Exception(errorMessage);
        }
    }
}
