package com.example.dlaw.FujifilmSPA;

/**
 * This Class is used to hold extra parameters for SPA
 * There are some Optional Prams that can be used when initiating SPA to pre-fill user
 * information and recognize user orders
 */
public class FujiSPAPrams {
    public String userID = null;
    public String promoCode = null;

    /**
     * Setters return this, so calls chain: new FujiSPAPrams().setUserID(id).setPromoCode(code).
     * Both fields stay null until set.
     */
    public FujiSPAPrams(){}

    /**
     * This can be used on the SPA Params to set a userID
     * @param value String of UserID
     * @return a pointer to this FujiSPAParam Object
     */
    public FujiSPAPrams setUserID(String value){
        this.userID = value;
        return this;
    }

    /**
     * This can be used on the SPA Params to set a PrmoCode
     * @param value String of PromoCode
     * @return a pointer to this FujiSPAParam Object
     */
    public FujiSPAPrams setPromoCode(String value){
        this.promoCode = value;
        return this;
    }


}
