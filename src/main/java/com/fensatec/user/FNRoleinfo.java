package com.fensatec.user;

/** The game's current role, as the game hands it in with a role event. */
public class FNRoleinfo {
    public String ZoneId = "";
    public String RoleId = "";
    public int Level;
    /** The zone's region code; -1 while the game has given none. */
    public int ZoneRegion = -1;

    public String getRoleId() {
        return RoleId;
    }

    public int getZoneRegion() {
        return ZoneRegion;
    }
}
