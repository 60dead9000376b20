/*
 * Sends text to a USB printer in one raw bulk-transfer session per print call. print finds the
 * first bulk OUT endpoint on the device, opens the device and claims that endpoint's interface,
 * then writes a fixed two-byte prefix plus the text converted by PrinterManager.replaceCharacters
 * for codePage. It then releases and closes the connection, and returns true only when every byte
 * was accepted.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class USBPrinter implements IPrinter {
    private UsbDevice m_device = null;
    private int codePage = 852;
    private Activity _activity = null;

    public USBPrinter(UsbDevice device, int cp, Activity activity) {
        m_device = device;
        codePage = cp;
        _activity = activity;
    }

    /**
     * Replaces the activity that print uses to reach UsbManager.
     */
    public void setContext(Activity activity) {
        _activity = activity;
    }

    @Override
    public Boolean print(String text) {
        Boolean retVal = false;
        try {
            if (m_device == null) {
                return retVal;
            }
            UsbInterface usbInterface = null;
            UsbEndpoint endpoint = null;
            // The outer loop stops once an endpoint is found, so usbInterface stays the interface
            // that owns it, which claimInterface needs.
            for (int i = 0; i < m_device.getInterfaceCount() && endpoint == null; i++) {
                usbInterface = m_device.getInterface(i);
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpoint = ep;
                        break;
                    }
                }
            }
            if (endpoint == null) {
                return retVal;
            }
            UsbManager usbManager = (UsbManager) _activity.getSystemService(Context.USB_SERVICE);
            UsbDeviceConnection connection = usbManager.openDevice(m_device);
            if (connection == null) {
                return retVal;
            }
            connection.claimInterface(usbInterface, true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(new byte[] {(byte)27, (byte)64});
            String txt = PrinterManager.replaceCharacters(text, codePage);
            txt += "\n";
            // Latin1 maps each char to one byte; chars outside that set become '?'.
            data.write(txt.getBytes("Latin1"));
            byte[] bytes = data.toByteArray();
            int sent = 0;
            while (sent < bytes.length) {
                // Chunks are capped at the endpoint's packet size: with a packet size of 64 and
                // 150 bytes, the transfers are 64, 64 and 22, each with a 5-second timeout.
                int len = Math.min(endpoint.getMaxPacketSize(), bytes.length - sent);
                int n = connection.bulkTransfer(endpoint, bytes, sent, len, 5000);
                // A failed or empty transfer stops sending; sent then falls short, so the result
                // is false.
                if (n <= 0) {
                    break;
                }
                sent += n;
            }
            connection.releaseInterface(usbInterface);
            connection.close();
            retVal = sent == bytes.length;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
}
