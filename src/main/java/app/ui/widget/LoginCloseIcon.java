package app.ui.widget;

/**
 * The close label of the login panels: the same close button as CloseIcon.
 */
public class LoginCloseIcon extends CloseIcon {

    public LoginCloseIcon() {
        super();
    }
}
