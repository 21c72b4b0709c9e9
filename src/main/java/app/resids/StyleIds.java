/*
 * Holds integer ids for text-appearance and widget style resources as public constants.
 */
package app.resids;

public final class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131951996;
    public static final int TextAppearance_Compat_Notification_Info = 2131951997;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131951999;
    public static final int TextAppearance_Compat_Notification_Time = 2131952002;
    public static final int TextAppearance_Compat_Notification_Title = 2131952004;
    public static final int Widget_Compat_NotificationActionContainer = 2131952241;
    public static final int Widget_Compat_NotificationActionText = 2131952242;
    /**
     * Assigned in the static block rather than inline, so readers fetch it at run time instead of
     * having it inlined.
     */
    public static final int Widget_Support_CoordinatorLayout;

    static {
        Widget_Support_CoordinatorLayout = 2131952368;
    }
}
