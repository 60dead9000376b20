package hr.fenlenex.softlabmobile;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** Test helper: license.xml as a successful activation would have written it. */
final class Licence {

    private Licence() {
    }

    static void write() throws IOException {
        try (FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput("license.xml", Context.MODE_PRIVATE)) {
            fos.write(("<licence><serialNumber>SN-4711</serialNumber><company>Caffe Mala d.o.o.</company>"
                    + "<productKey>PK-0042</productKey><dateInstalled>05.03.2024 10:15:00</dateInstalled></licence>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
