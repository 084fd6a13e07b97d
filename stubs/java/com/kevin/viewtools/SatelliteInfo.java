/* Stand-in for com.kevin.viewtools, which no registry here serves: one satellite as the radar draws it. */
package com.kevin.viewtools;

public class SatelliteInfo {

    public final int svid;
    public final int constellationType;
    public final float elevation;
    public final float azimuth;
    public final float cn0DbHz;
    public final boolean hasAlmanac;
    public final boolean hasEphemeris;
    public final boolean usedInFix;

    public SatelliteInfo(int svid, int constellationType, float elevation, float azimuth, float cn0DbHz,
                         boolean hasAlmanac, boolean hasEphemeris, boolean usedInFix) {
        this.svid = svid;
        this.constellationType = constellationType;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.cn0DbHz = cn0DbHz;
        this.hasAlmanac = hasAlmanac;
        this.hasEphemeris = hasEphemeris;
        this.usedInFix = usedInFix;
    }
}
