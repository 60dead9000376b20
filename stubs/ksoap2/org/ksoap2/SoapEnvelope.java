// Small stand-in for the ksoap2 library, written for this project.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}
