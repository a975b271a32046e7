/*
 * Lazily created single Observable through which login panels broadcast LoginCommand values;
 * setData sets the changed flag first, since notifyObservers otherwise delivers nothing.
 */
package app.ui.frame.loginui;

import java.util.Observable;

public class LoginObserver extends Observable {
    public static LoginObserver loginObserver;

    public static LoginObserver getInstance(){
        if(loginObserver==null){
            loginObserver=new LoginObserver();
        }
        return loginObserver;
    }

    public void setData(Object object){
        setChanged();
        super.notifyObservers(object);
    }
}
