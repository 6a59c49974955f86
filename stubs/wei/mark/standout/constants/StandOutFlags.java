// Stand-in for wei.mark.standout.constants.StandOutFlags, which no registry serves: the window flags the app
// sets, read by the StandOutWindow stand-in.
package wei.mark.standout.constants;

public class StandOutFlags {
    /** Dragging the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** The window never takes key focus. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
    /** No notification is posted while the window is shown. */
    public static final int FLAG_NOTIFICATION_DISABLE = 1 << 2;
}
