/*
 * Plain holder of seven public strings for one list row. The full constructor fills every field.
 * The one-argument form leaves all but sharh empty, and IstgahAdapter shows only that note when
 * ajansName is empty.
 */
package com.dalvevia.Radyab5.Library;

public class Istgah {
    public String istgahInternalCode,ajansName,istgahCode, istgahName,tedadRanandeh, ajansTel,sharh;

    public Istgah(String internalCode, String ajansName, String istgahCode, String istgahName,String tedadRanandeh, String ajansTel, String sharh) {
        this.istgahInternalCode = internalCode;
        this.ajansName = ajansName;
        this.istgahCode = istgahCode;
        this.istgahName = istgahName;
        this.tedadRanandeh = tedadRanandeh;
        this.ajansTel = ajansTel;
        this.sharh = sharh;
    }

    /**
     * Every other field is set to "" rather than null, which keeps the equals checks in
     * IstgahAdapter.getView from failing on this kind of row.
     */
    public Istgah(String note) {
        this.istgahInternalCode = "";
        this.ajansName = "";
        this.istgahCode = "";
        this.istgahName = "";
        this.tedadRanandeh = "";
        this.ajansTel = "";
        this.sharh = note;
    }
}
