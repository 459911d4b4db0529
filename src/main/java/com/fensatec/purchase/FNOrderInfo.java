package com.fensatec.purchase;

/** The game's order: its product, price in fen (1/100 yuan) and pass-through fields. */
public class FNOrderInfo {
    public String Pid = "";
    public String Title = "";
    public String Desc = "";
    public String ContentType = "";
    public String MoldelId = "";
    public String Params = "";
    public int Amount;
}
