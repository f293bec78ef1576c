package com.dalvevia.Radyab5.Library;

/**
 * Receives the station a driver tapped in a CustomDialog list.
 */
public interface MyListSelect {
    void selectItem(Istgah istgah);
}
