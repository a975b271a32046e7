/*
 * Lazily created shared Observable; setData marks it changed and pushes the given object to every
 * registered observer.
 */
package app.ZenneVia;

import java.util.Observable;

/**
 * 观察者
 */
public class ViewObserver extends Observable {
    public static ViewObserver viewObserver;

    public static ViewObserver getInstance() {
        if (viewObserver == null) viewObserver = new ViewObserver();
        return viewObserver;
    }



    public void setData(Object object) {
        setChanged();
        super.notifyObservers(object);
    }
}
