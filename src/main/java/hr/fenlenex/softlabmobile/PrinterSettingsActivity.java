/*
 * Lets the user discover Bluetooth devices, pair a printer and send a test print. onCreate builds
 * mReceiver, registers mPairReceiver and calls checkBlueToothState, which starts discoverDevices
 * when Bluetooth is on. discoverDevices clears mDeviceList, starts discovery, registers mReceiver
 * to add a row per found device, and starts a timer that calls BTTimer_Elapsed on the UI thread
 * until discovery stops. pairPrinter takes the address from the selected row and either hands a
 * bonded device to the print manager or requests a bond, which mPairReceiver finishes. onDestroy
 * stops discovery and the timer and unregisters the receivers.
 */
package hr.fenlenex.softlabmobile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PrinterSettingsActivity extends Activity {
    /**
     * Kept as a field so the anonymous mPairReceiver can hand this activity to
     * Globals.getPrintManager.
     */
    private Activity activity = this;
    private TextView stateBluetooth;
    private ListView listDevices;
    /**
     * Stays null on a device without Bluetooth; each method that uses it tests for null first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * One dialog shared by the discovery spinner and testPrint, so hiding it in either place hides
     * it for both.
     */
    private ProgressDialog progressDialogDiscovering;
    /**
     * Created anew by each discoverDevices run; BTTimer_Elapsed cancels it once discovery stops,
     * and onDestroy cancels it if the screen closes first.
     */
    private Timer BtCheckTimer;
    /**
     * Built in onCreate but registered for ACTION_FOUND only by discoverDevices.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Request code that discoverDevices passes to requestPermissions and by which
     * onRequestPermissionsResult recognises the answer.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1000;
    /**
     * Row texts behind the list; onCreate swaps in a new list, and discoverDevices clears it in
     * place before each run.
     */
    private ArrayList <String> mDeviceList = new ArrayList<String>();
    private PrinterListAdapter listAdapter = null;
    /**
     * -1 means no row is chosen, and pairPrinter refuses to pair then; a tap sets it, or
     * BTTimer_Elapsed sets row 0 after a search.
     */
    private int m_selectedIndex = -1;
    /**
     * A field because discoverDevices disables and re-enables it while it starts a search.
     */
    private Button refreshButton ;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_settings);

        // Created once here and reused by testPrint, checkBlueToothState and BTTimer_Elapsed.
        this.progressDialogDiscovering = new ProgressDialog(this);
        this.stateBluetooth = this.findViewById(R.id.txtBtStatus);
        this.listDevices = this.findViewById(R.id.deviceList);

        this.listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_selectedIndex = position;
            }
        });

        mDeviceList = new ArrayList<>();
        // This adapter is built over mDeviceList; mReceiver later puts a new adapter on the list
        // for each found device.
        listAdapter = new PrinterListAdapter(this, mDeviceList);
        listDevices.setAdapter(listAdapter);
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                m_selectedIndex = position;
                // parent.getAdapter() is whatever adapter the list shows now, usually one
                // installed by mReceiver, so the highlight lands on the visible rows.
                PrinterListAdapter adapter = (PrinterListAdapter)parent.getAdapter();
                adapter.setSelectedIndex(position);
            }
        });

        refreshButton = this.findViewById(R.id.btnRefresh);
        refreshButton.setBackgroundColor( Color.parseColor("#024EB0"));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setEnabled(false);
                discoverDevices();
                refreshButton.setEnabled(true);
            }
        });

        Button btnExit = this.findViewById(R.id.btnNazad);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nazad();
            }
        });

        Button btnPair = this.findViewById(R.id.btnPair);
        btnPair.setBackgroundColor( Color.parseColor("#024EB0"));
        btnPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pairPrinter();
            }
        });

        Button testPrintBtn = this.findViewById(R.id.btnPrint);
        testPrintBtn.setBackgroundColor( Color.parseColor("#4DABDF"));
        testPrintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testPrint();
            }
        });

        // The field has no initial value, so in a new activity this block always runs.
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Cancels a search already running so this screen can start its own.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            // Create a BroadcastReceiver for ACTION_FOUND
            mReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Record the bond state of this device
                        int bs = device.getBondState();
                        // Row format that pairPrinter relies on: name, address and bond state on
                        // three lines, so splitting on newline puts the address at index 1; a
                        // device named P1 with bond state 10 (BOND_NONE) gives P1, its address and
                        // 10, and a null name appears as the text null.
                        String deviceName = device.getName() + "\n" + device.getAddress() + "\n" + Integer.toString(bs);

                        mDeviceList.add(deviceName);
                        // A new adapter for every found device replaces the one set in onCreate
                        // and shows the rows found so far.
                        listDevices.setAdapter(new PrinterListAdapter(context,mDeviceList));

                    }
                }
            };

            // here, we register an onBondStageChangeListener to listen for when something is paired
            IntentFilter bondStageFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // mPairReceiver is already built here, since field initialisers run when the object is
            // constructed, before onCreate.
            this.registerReceiver(mPairReceiver, bondStageFilter);
        }

        // Runs last because it may call discoverDevices, which needs mReceiver and the views set
        // up above.
        checkBlueToothState();
    }

    @Override
    protected void onDestroy() {
        // Stops a radio search this screen may have started, so it does not go on after the screen
        // closes.
        if(bluetoothAdapter!= null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // discoverDevices registers mReceiver only after it has started the timer.
        if (mReceiver != null && this.BtCheckTimer != null) {
            unregisterReceiver(mReceiver);
        }
        if(this.BtCheckTimer != null){
            this.BtCheckTimer.cancel();
            this.BtCheckTimer.purge();
        }
        // onCreate registers mPairReceiver every time, so it is always unregistered here.
        unregisterReceiver(mPairReceiver);

        super.onDestroy();
    }

    private void testPrint() {
        try {
            // Shows the spinner before printing; the finally block hides it on every exit, the
            // early return below included.
            this.progressDialogDiscovering.setMessage("Probni ispis je u toku...");
            this.progressDialogDiscovering.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialogDiscovering.setCanceledOnTouchOutside(false);
            this.progressDialogDiscovering.show();

            // Napravi provjeru da li je bluetooth adapter ukljucen. Ako je ispisa je
            // bluetooth pisac. Ako je bluetooth adapter iskljucen ispis nije moguc.
            // Nije moguc zbog toga sto pisac mora biti upardan s uredajem preko bluetootha.
            if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth) {
                if (Helpers.isBlueToothEnabled(this) == false) {
                    Intent i = new Intent(this, ConfirmActivity.class);
                    i.putExtra("MESSAGE", "Ispis nije mogu\u0107, bluetooth adapter nije uklju\u010den!");
                    startActivity(i);
                    return;
                }
            }

            IPrinter printer = Globals.getPrintManager(this).Printer();
            // With no printer from the print manager, the user is told to connect one by USB or
            // pair a Bluetooth one.
            if (printer != null) {
                PackageManager manager = this.getPackageManager();
                // The installed version name goes on the slip; a failing getPackageInfo lands in
                // the catch below.
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                String buffer = "";

                // Centering is set once and holds for every following line; double size wraps only
                // the title, and each line ends with one line feed.
                buffer += PrinterManager.getCenterESC();
                buffer += "-- po\u010detak probnog ispisa --";
                buffer += PrinterManager.getLineFeedESC(1);

                buffer += PrinterManager.getDoubleSizeESC();
                buffer += "Fenlenex Mobile";
                buffer += PrinterManager.cancelDoubleSizeESC();
                buffer += PrinterManager.getLineFeedESC(1);
                buffer += "mobilna fiskalna blagajna";
                buffer += PrinterManager.getLineFeedESC(1);
                buffer += "v" + info.versionName;
                buffer += PrinterManager.getLineFeedESC(1);
                buffer += "-- kraj probnog ispisa --";
                buffer += PrinterManager.getLineFeedESC(1);
                printer.print(buffer);
            } else {
                Intent i = new Intent(this, ConfirmActivity.class);
                i.putExtra("MESSAGE", "Ispis nije mogu\u0107, pisa\u010d nije prona\u0111en. Spojite pisa\u010d na USB priklju\u010dak ili uparite Bluettoth pisa\u010d sa  ure\u0111ajem!");
                startActivity(i);
            }

        } catch (Exception ex) {
            // Any failure, printing included, is shown to the user with the exception's message.
            Intent i = new Intent(this, ConfirmActivity.class);
            i.putExtra("MESSAGE", ex.getMessage());
            startActivity(i);
        }
        finally {
            this.progressDialogDiscovering.hide();
        }
    }

    private void pairPrinter() {
        // A local dialog, separate from progressDialogDiscovering, hidden in finally on every
        // path.
        ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Uparujem pisa\u010d...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        try {
            // Pairing needs an adapter that is present and switched on; otherwise the user gets a
            // message.
            if(this.bluetoothAdapter != null && Helpers.isBlueToothEnabled(this)== true) {
                // While a search runs, pairing is skipped without a message; finally still hides
                // the dialog.
                if (bluetoothAdapter.isDiscovering()) {
                    return;
                }
                else if(this.m_selectedIndex == -1){
                    Intent i = new Intent(this, ConfirmActivity.class);
                    i.putExtra("MESSAGE", "Molim tapnite na pisa\u010d u popisu lijevo pa onda na komandu 'UPARI'!");
                    startActivity(i);
                    return;
                }
                else{
                    BaseAdapter adapter = (BaseAdapter)this.listDevices.getAdapter();
                    String item = (String)adapter.getItem(this.m_selectedIndex);

                    String d = (String)this.listAdapter.getItem(this.m_selectedIndex);
                    // Rows hold name, address and bond state on separate lines, as built by
                    // mReceiver, so parts[1] is the device address.
                    String[] parts = d.split("\n");
                    String deviceAddress = parts[1];
                    BTAdapter btAdapter = new BTAdapter(null);
                    BluetoothDevice d1 = btAdapter.findDevice(deviceAddress);
                    int bondState = d1.getBondState();
                    // An already bonded device becomes the printer at once.
                    if(bondState == BluetoothDevice.BOND_BONDED){
                        Globals.getPrintManager(this).setBluettothPrinter(d1);
                        Intent i = new Intent(this, ConfirmActivity.class);
                        i.putExtra("MESSAGE", "Printer je uparen s ure\u0111ajem. Isprobajte probni ispis.");
                        startActivity(i);
                        return;
                    }
                    else{
                        Method createBondMethod = null;
                        // createBond is called by reflection and only starts bonding; the outcome
                        // arrives later as ACTION_BOND_STATE_CHANGED in mPairReceiver.
                        createBondMethod = d1.getClass().getMethod("createBond");
                        createBondMethod.invoke(d1);
                    }
                }
            }
            else{
                Intent i = new Intent(this, ConfirmActivity.class);
                i.putExtra("MESSAGE", "Uparivanje ure\u0111aja nije mogu\u010de. Bluetooth adapter nije uklju\u010den!");
                startActivity(i);
            }
        }
        catch (Exception ex) {
            Intent i = new Intent(this, ConfirmActivity.class);
            i.putExtra("MESSAGE", ex.getMessage());
            startActivity(i);
        }
        finally {
            mProgressDialog.hide();
        }
    }

    private void nazad() {
        Intent intent = new Intent(this, MainOptionsActivity.class);
        // Clearing the task leaves MainOptionsActivity as its only activity, which also finishes
        // this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Without a Bluetooth adapter, as with Bluetooth off, only a message is shown.
     */
    private void discoverDevices(){

        if(bluetoothAdapter == null || bluetoothAdapter.isEnabled() == false){
            Intent i = new Intent(this, ConfirmActivity.class);
            i.putExtra("MESSAGE", "Dovat ure\u0111aja nije mogu\u0107. Bluetooth adapter nije uklju\u010den!");
            startActivity(i);
            return;
        }

        // The permission request does not block: discovery below starts without waiting for the
        // user's answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // After the user has declined once, an alert asks them to grant Location in the
            // settings instead of asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Helpers.showAlert(this, "Aplikacija nema dozvoljeno pravo 'Location'. Ovo pravo je potrebno da bi aplikacija mogla prikazati popis uparenih BlueTooth ure\u0111aja. Molim uklju\u010dite pravo 'Location' na postavkama aplikacije pa osvje\u017eite popis!");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }

        // A search already running is left alone, so no second timer or registration is made.
        if (bluetoothAdapter.isDiscovering()) {
            return;
        }
        try {
            this.BtCheckTimer = new Timer();
            // First tick at once, then every 1000 ms. The task runs on the timer's own thread, so
            // it posts BTTimer_Elapsed to the UI thread, which is busy in this method and runs
            // that first tick only after startDiscovery below.
            this.BtCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PrinterSettingsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            PrinterSettingsActivity.this.BTTimer_Elapsed();
                        }
                    });
                }
            }, 0, 1000);

            this.refreshButton.setEnabled(false);
            this.stateBluetooth.setText("Dohva\u0107am popis dostupnih ure\u0111aja. Molim pri\u010dekajte trenutak ...");
            this.mDeviceList.clear();
            // Removing the adapter empties the view until mReceiver installs one for the first
            // found device.
            this.listDevices.setAdapter(null);

            bluetoothAdapter.startDiscovery();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // From here each ACTION_FOUND broadcast adds a row through mReceiver.
            registerReceiver(mReceiver, filter);

            // Written just after the search starts; BTTimer_Elapsed replaces it with the final
            // count once discovery stops.
            String message = String.format("Dohvat dostupnih ure\u0111aja je zavr\u0161io. Prona\u0111eno je %d ure\u0111aja", this.mDeviceList.size());
            this.stateBluetooth.setText(message);

            this.refreshButton.setEnabled(true);
        }
        catch(Exception ex){
        }
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra reads as ERROR, which matches no case below, so nothing is done.
                final int state              = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState     = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only a finished bonding, BONDING to BONDED, sets the printer; failed or removed
                // bonds are ignored.
                if(state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    // The printer is taken from the print manager, not from the device named in
                    // this broadcast.
                    BluetoothDevice btPrinterAvailable = Globals.getPrintManager(activity).getBTPrinterAvailable();
                    Globals.getPrintManager(activity).setBluettothPrinter(btPrinterAvailable);
                }
            }
        }
    };

    private void checkBlueToothState(){
        // No adapter: the user is told Bluetooth printing is impossible, and no search starts.
        if(this.bluetoothAdapter == null){
            this.stateBluetooth.setText("Bluetooth NIJE dostupan na Va\u0161em ure\u0111aju. Ispis na Bluetooth pisa\u010de nije mogu\u0107!");
        }
        else{
            if(this.bluetoothAdapter.isEnabled()){
                // A search already under way only gets the status text and spinner; no new one is
                // started.
                if(bluetoothAdapter.isDiscovering()){
                    this.stateBluetooth.setText("Pretra\u017eivanje Bluetooth ure\u0111aja je u tijeku ...");
                    this.progressDialogDiscovering.setMessage("Pretra\u017eivanje Bluetooth ure\u0111aja je u tijeku ...");
                    this.progressDialogDiscovering.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    this.progressDialogDiscovering.setCanceledOnTouchOutside(false);
                    this.progressDialogDiscovering.show();
                }
                else {
                    this.stateBluetooth.setText("Bluetooth je dostupan na Va\u0161em ure\u0111aju. Dohva\u0107am popis dostupnih ure\u0111aja ...");
                    // With Bluetooth on and idle, opening the screen starts a search at once.
                    discoverDevices();
                }
            }
            else{
                // Bluetooth off: the user is only asked to switch it on.
                this.stateBluetooth.setText("Bluetooth podr\u0161ka NIJE AKTIVIRANA. Molim aktivirajte Bluetooth na Va\u0161em ure\u0111aju!");
            }
        }
    }

    // Called every second while discovery runs; updates the status until discovery ends.
    public void BTTimer_Elapsed() {
        if(this.bluetoothAdapter != null){
            // Each tick during the search repeats the status text and keeps the spinner showing.
            if(bluetoothAdapter.isDiscovering()){
                this.stateBluetooth.setText("Pretra\u017eivanje Bluetooth ure\u0111aja je u tijeku ...");
                this.progressDialogDiscovering.setMessage("Pretra\u017eivanje Bluetooth ure\u0111aja je u tijeku ...");
                this.progressDialogDiscovering.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialogDiscovering.setCanceledOnTouchOutside(false);
                this.progressDialogDiscovering.show();
            }
            else{
                // Discovery is over, so further ticks are stopped and the spinner is hidden.
                this.BtCheckTimer.cancel();
                this.BtCheckTimer.purge();
                this.progressDialogDiscovering.hide();

                // Preselects the first row so that pairing works without a tap. The adapter
                // already highlights that row, since its selected index starts at 0.
                if(this.listDevices.getCount() > 0){
                    this.m_selectedIndex = 0;
                }

                // mDeviceList.size() counts the rows mReceiver added during the search.
                String message = String.format("Dohvat dostupnih ure\u0111aja je zavr\u0161io. Prona\u0111eno je %d ure\u0111aja", this.mDeviceList.size());
                this.stateBluetooth.setText(message);
            }
        }
    }
}
