/*
 * Shows a toast on a given activity at the top, center or bottom of the screen, for a short or
 * long time. The two enums map the integers passed in from outside to these choices. Values they
 * do not know fall back to TOP and SHORT. showMessage turns the choices into a Toast with the
 * matching gravity and duration.
 */
package jp.co.zenledex.bisque.lib.gluecocos;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class DRToast {
    public enum ANCHOR_POS
    {
        TOP(0),
        CENTER(1),
        BOTTOM(2);

        private int m_value;
        private ANCHOR_POS(int value) {
            m_value = value;
        }
        public int getValue() {
            return m_value;
        }

        /**
         * Searches the three values in order; for example, 1 gives CENTER and 7 gives TOP.
         */
        public static ANCHOR_POS toEnum(int value)
        {
            for (ANCHOR_POS anchor: ANCHOR_POS.values()){
                if (anchor.getValue() == value) {
                    return anchor;
                }
            }
            return ANCHOR_POS.TOP;
        }
    }

    public enum SHOW_TIME
    {
        SHORT(Toast.LENGTH_SHORT),
        LONG(Toast.LENGTH_LONG);

        private int m_value;
        private SHOW_TIME(int value) {
            m_value = value;
        }
        public int getValue() {
            return m_value;
        }

        /**
         * Matches Toast.LENGTH_SHORT or Toast.LENGTH_LONG, and any other value gives SHORT.
         */
        public static SHOW_TIME toEnum(int value)
        {
            for (SHOW_TIME showTime: SHOW_TIME.values()){
                if (showTime.getValue() == value) {
                    return showTime;
                }
            }
            return SHOW_TIME.SHORT;
        }
    }

    private Activity m_context = null;
    public DRToast(Activity context)
    {
        m_context = context;
    }

    public void showMessage(String message, ANCHOR_POS anchor, SHOW_TIME showTime)
    {
        int duration = (showTime == SHOW_TIME.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

        Toast toast = Toast.makeText(m_context, message, duration);

        switch (anchor) {
            case TOP:
                // Zero x and y offsets place the toast exactly at the chosen gravity position.
                toast.setGravity(Gravity.TOP, 0, 0);
                break;

            case BOTTOM:
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                break;

            case CENTER:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;

            default:
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
        }

        toast.show();
    }
}
