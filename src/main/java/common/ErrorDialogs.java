package common;

/**
 * The error dialog is the send-log dialog: ErrorDialogs.show(activity, message, closeApp) shows
 * the message and offers the log.
 */
public class ErrorDialogs extends SendLogDialog {
}
