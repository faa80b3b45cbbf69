/*
 * Runs the app's main screen: fragments post command strings and input data to the shared view
 * model, and this activity turns them into detector messages, camera captures, JSON save and open
 * through the document picker, and KML or KMZ export for viewing or sharing. Every path works on
 * one acquisition object; callbacks and the location listener change it and then post it back with
 * viewModel.setAcquisition so the fragments see the change. Permissions are asked in order,
 * Bluetooth under request code 2 and then location under code 10, and location updates start only
 * after that. While a run is active, its status, environment, photo URI and coordinates are
 * written to private preferences on pause and read back on resume.
 */
package it.vellevel.gammaedu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import it.vellevel.gammaedu.databinding.ActivityMainBinding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MainActivity extends BluetoothActivity {
    /**
     * Log tag used by this activity's debug and error messages.
     */
    private String TAG ="MainActivity";
    /**
     * Built in onCreate from the four top-level destinations.
     */
    private AppBarConfiguration appBarConfiguration;
    private ActivityMainBinding binding;
    /**
     * The three launchers are registered in onCreate, before the activity starts; each one handles
     * a single kind of result (camera, save picker, open picker).
     */
    private ActivityResultLauncher<Intent> photoResultLauncher;
    private ActivityResultLauncher<Intent> saveFileLauncher;
    private ActivityResultLauncher<Intent> openFileLauncher;
    /**
     * Both are created in onCreate and used again in find_coordinates and onDestroy.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Photo URI the acquisition held before the latest camera launch, so a capture without
     * RESULT_OK can put it back.
     */
    private String previousPhotoUri;
    /**
     * This code is kept separate from the Bluetooth request code 2, so onRequestPermissionsResult
     * starts location updates only on a location grant, and asks for location after Bluetooth.
     */
    public static final int MY_LOCATION_PERMISSION_CODE=10;

    /**
     * Sets up the layout, navigation, view-model observers, result launchers and location
     * listener. It then either asks for Bluetooth permissions and returns, leaving location to
     * onRequestPermissionsResult, or calls find_coordinates directly.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        // Setup Navigation Controller
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // On these four destinations the action bar shows no Up button.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.FirstFragment,
                R.id.inputFragment,
                R.id.acquisitionFragment,
                R.id.resultFragment)
                .build();
        // Relies on the toolbar having been set as the support action bar just above.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        // Observe view model changes
        viewModel.getCommand().observe(this, this::handleFragmentCommand);
        // Each InputData posted by a fragment starts a run, and each command string goes to
        // handleFragmentCommand.
        viewModel.getInputData().observe(this, this::handleInputData);
        // Setup activity results callbacks
        photoResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Only RESULT_OK refreshes the preview. An activity recreated during
                            // the capture has no URI stored.
                            showAcquisitionPhoto();
                        } else {
                            // A cancelled capture leaves an empty entry behind its URI, so the
                            // photo taken before is kept.
                            acquisition.setPhotoUri(previousPhotoUri);
                        }
                    }
                });
        saveFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Without RESULT_OK or a result intent nothing is written, and the
                        // acquisition stays unsaved.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent resultData = result.getData();
                            if (resultData != null) {
                                Uri uri = resultData.getData();
                                // The acquisition is marked as saved only once its JSON is written;
                                // else the result screen asks again. The photo, if any, is decoded
                                // again from the restored URI.
                                if (writeJsonToUri(uri, acquisition))
                                    acquisition.setSaved();
                                viewModel.setAcquisition(acquisition);
                                showAcquisitionPhoto();
                            }
                        }
                    }
                });
        openFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent resultData = result.getData();
                            if (resultData != null) {
                                Uri uri = resultData.getData();
                                try {
                                    // An IOException, or a file that holds no acquisition, leaves
                                    // the current acquisition unchanged.
                                    String json = readStringFromUri(uri);
                                    Gson gson = new Gson();
                                    // Gson returns null for an empty document; turning that into a
                                    // JsonParseException lets the single catch below handle it.
                                    Acquisition opened = gson.fromJson(json, Acquisition.class);
                                    if (opened == null)
                                        throw new JsonParseException("Empty json file");
                                    // The parsed object replaces the shared acquisition rather
                                    // than being copied into it, so later commands act on the
                                    // opened run.
                                    acquisition = opened;
                                    // A run loaded from a file counts as already saved.
                                    acquisition.setSaved();
                                    showAcquisitionPhoto();
                                    viewModel.setAcquisition(acquisition);
                                } catch (IOException | JsonParseException e) {
                                    Log.e(TAG,"Unable to open json file");
                                }
                            }
                        }
                    }
                });

        // Setup Location services
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Fixes are kept only while the status is DAQ. The first fix is always stored; a
                // later one replaces it only while the stored accuracy is above 10. Example:
                // stored 25, new fix 40, so it is replaced, because only the stored value is
                // tested. Once a fix with accuracy 10 or less is stored, it stays.
                if(acquisition.getDetectorStatus() == DetectorStatus.DAQ) {
                    if(!acquisition.hasLocation()){
                        acquisition.setLocation(new SimpleLocation(location));
                        viewModel.setAcquisition(acquisition);
                        Log.d(TAG,"GPS update");
                    } else if (acquisition.getLocation().getAccuracy() > 10.){
                        acquisition.setLocation(new SimpleLocation(location));
                        viewModel.setAcquisition(acquisition);
                        Log.d(TAG,"GPS update");
                    }
                }
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                // Both the GPS and the network provider feed this listener, so turning off either
                // one opens the location settings screen.
                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        };

        // Request bluetooth permissions. Only one permission request can be pending at a time, so
        // both are asked together, and location only once they are answered.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED){
            // Bluetooth permissions are requested only on API 31 and later. The answer to request
            // code 2 goes on to location in onRequestPermissionsResult.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},2);
                return;
            }
        }
        // Reached when both Bluetooth permissions are already granted, and also below API 31 even
        // if they read as denied.
        find_coordinates();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener holds this activity; a recreated one requests its own updates.
        locationManager.removeUpdates(locationListener);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with restoreSharedPreferences in onResume.
        saveSharedPreferences();
    }
    @Override
    protected void onResume(){
        super.onResume();
        restoreSharedPreferences();
    }
    /**
     * Writes the status name, environment, photo URI and coordinates to this activity's private
     * preferences. A missing photo is stored as an empty string. Doubles are stored as raw long
     * bits because SharedPreferences has no double type, and without a location all three hold the
     * bits of 0.0.
     */
    private void saveSharedPreferences(){
        Log.d(TAG, "Saving preferences...");
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // The enum name is stored so restore can map it back with valueOf.
        spe.putString("DetectorStatus",acquisition.getDetectorStatus().name());
        spe.putString("Environment",acquisition.getEnvironment());
        if (acquisition.getPhotoUri() != null)
            spe.putString("PhotoUri",acquisition.getPhotoUri().toString());
        else
            spe.putString("PhotoUri","");
        if(acquisition.hasLocation()) {
            spe.putLong("Lat", Double.doubleToRawLongBits(acquisition.getLocation().getLatitude()));
            spe.putLong("Lon", Double.doubleToRawLongBits(acquisition.getLocation().getLongitude()));
            spe.putLong("Acc", Double.doubleToRawLongBits(acquisition.getLocation().getAccuracy()));
        } else {
            spe.putLong("Lat", Double.doubleToRawLongBits(0.));
            spe.putLong("Lon", Double.doubleToRawLongBits(0.));
            spe.putLong("Acc", Double.doubleToRawLongBits(0.));
        }
        // apply commits in the background and reports no failure.
        spe.apply();
    }
    /**
     * Restores data only for the statuses DAQ, CALC and WAIT. A missing key defaults to DONE, so a
     * first launch restores nothing.
     */
    private void restoreSharedPreferences(){
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        DetectorStatus st = DetectorStatus.valueOf(sp.getString("DetectorStatus", DetectorStatus.DONE.name()));
        if (st == DetectorStatus.DAQ || st == DetectorStatus.CALC || st == DetectorStatus.WAIT) {
            Log.d(TAG, "Preferences restored!");
            String env = sp.getString("Environment", "N/A");
            acquisition.setEnvironment(env);
            String photo = sp.getString("PhotoUri", "");
            if (!photo.isEmpty()) {
                Uri uri = Uri.parse(photo);
                // The URI goes on the acquisition and is also decoded at once for the preview.
                acquisition.setPhotoUri(photo);
                setAcquisitionPhoto(uri);
            }
            // Bits of 0.0 are the same from doubleToLongBits and doubleToRawLongBits, so the
            // default matches what save writes for no location.
            double lat = Double.longBitsToDouble(sp.getLong("Lat", Double.doubleToLongBits(0.)));
            double lon = Double.longBitsToDouble(sp.getLong("Lon", Double.doubleToLongBits(0.)));
            double acc = Double.longBitsToDouble(sp.getLong("Acc", Double.doubleToLongBits(0.)));
            // 0.0 is the no-location marker, so a point with either coordinate exactly zero is not
            // restored. Example: lat 45.4 with lon 0.0 is dropped. Accuracy is restored as stored,
            // including 0.
            if (lat != 0. && lon != 0.) {
                SimpleLocation location = new SimpleLocation(lat, lon, acc);
                acquisition.setLocation(location);
            }
            // Posting the acquisition lets observing fragments redraw with the restored values.
            viewModel.setAcquisition(acquisition);
        }
    }
    //gestiosc i risultati della richiesta dei permessi
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 moves on to location whatever the Bluetooth answer was. Code 10 calls
        // find_coordinates again only on a grant. grantResults[0] is coarse location, the first
        // permission in that request.
        switch(requestCode){
            case 2:
                find_coordinates();
                break;
            case MY_LOCATION_PERMISSION_CODE:
                // Se la richiesta e' stata cancellata, l'array sara' vuoto
                if ( (grantResults.length>0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED) ){
                    find_coordinates();
                }
        }
    }

    //controllo su permessi GPS e restituzione coordinate
    private void find_coordinates() {
        // Updates start if either fine or coarse location is granted; a request with code 10 is
        // made only when both are missing.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, MY_LOCATION_PERMISSION_CODE);
        }
        else {
            Log.d("GPS", "Sto cercando le coordinate");
            // Both providers report to the same listener at most every 1000 ms with no minimum
            // distance, and onLocationChanged decides which fixes to keep.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    /**
     * Maps each command string from the view model to an action, and unknown strings do nothing.
     * NEWDAQ resets the acquisition in place, posts it, clears the preview bitmap and rebuilds the
     * options menu.
     */
    private void handleFragmentCommand(String command) {
        switch (command){
            case "CONN":
                dispatchConnectionMessage();
                break;
            case "STOP":
                dispatchStopMessage();
                break;
            case "VON":
                dispatchVONMessage();
                break;
            case "VOFF":
                dispatchVOFFMessage();
                break;
            case "STOPDISC":
                dispatchStopAndDisconnectMessage();
                break;
            case "PHOTO":
                dispatchTakePictureIntent();
                break;
            case "SAVE":
                dispatchSaveIntent();
                break;
            case "NEWDAQ":
                acquisition.reset();
                viewModel.setAcquisition(acquisition);
                viewModel.setPhoto(null);
                invalidateOptionsMenu();
                break;
            case "OPEN":
                dispatchOpenFileIntent();
                break;
            case "SHARE":
                dispatchShareIntent();
                break;
            case "VIEW":
                dispatchViewIntent();
                break;
            default:
                break;
        }
    }

    /**
     * After the base handling, a DONE status sends stop and disconnect. This repeats for every
     * message that arrives while the status stays DONE.
     */
    @Override
    protected void handleIncomingMessage(GSMessage msg){
        super.handleIncomingMessage(msg);
        if(acquisition.getDetectorStatus() == DetectorStatus.DONE)
            dispatchStopAndDisconnectMessage();
    }

    /**
     * Submitting input both records the environment and starts the run with its name and duration.
     */
    private void handleInputData(InputData inputData) {
        acquisition.setEnvironment(inputData.getEnvironment());
        viewModel.setAcquisition(acquisition);
        dispatchStartMessage(inputData.getRunName(), inputData.getDuration());
    }

    /**
     * Inserts an empty MediaStore image row for the camera to write into. Its name is IMG_ plus
     * the local date and time as yyyyMMdd_HHmmss and .png.
     */
    private Uri getPhotoUri() {
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".png";

        ContentResolver resolver = getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // RELATIVE_PATH puts the image in the shared DCIM folder.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");

        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri photoURI = getPhotoUri();
            // The old URI is kept before the new one is set, so the camera callback can put it
            // back if the capture does not succeed.
            previousPhotoUri = acquisition.getPhotoUri();
            acquisition.setPhotoUri(photoURI.toString());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            photoResultLauncher.launch(takePictureIntent);

        }
    }

    private void dispatchSaveIntent() {
        // The suggested name is the acquisition filename plus .json; the user may change it in the
        // picker.
        String filename = acquisition.getFilename() + ".json";

        Intent saveFileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveFileIntent.setType("application/json");
        saveFileIntent.putExtra(Intent.EXTRA_TITLE, filename);
        // EXTRA_INITIAL_URI is only a hint for where the picker opens.
        saveFileIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));

        saveFileLauncher.launch(saveFileIntent);
    }

    private void dispatchOpenFileIntent() {
        Intent openJSONIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openJSONIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openJSONIntent.setType("application/json");
        openJSONIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));

        openFileLauncher.launch(openJSONIntent);
    }

    /**
     * Writes the short KML, without the image, to internal storage and offers it to any viewer
     * through the FileProvider authority, granting read access. With no location, writeKML throws
     * and the exception is printed.
     */
    private void dispatchViewIntent(){
        try {
            File KML = getKML(acquisition);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    FileProvider.getUriForFile(this, "it.vellevel.gammaedu.fileprovider", KML));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent,"Open with"));
        } catch (IOException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void dispatchShareIntent() { startActivity(Intent.createChooser(buildShareIntent(),"Share using")); }

    /**
     * Builds an ACTION_SEND intent for the current acquisition's KMZ. If building the KMZ fails
     * (no location, no photo or an I/O error), the intent comes back with only its zip type,
     * without subject, text or attachment.
     */
    public Intent buildShareIntent(){
        Intent myIntent;
        myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setType("application/zip");
        String shareBody = "Your KMZ is in attachment";
        String shareSub = this.acquisition.getRunName();

        try {
            File KMZ = getKMZ(acquisition);
            myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            myIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "it.vellevel.gammaedu.fileprovider", KMZ));
            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return myIntent;
    }

    /**
     * Shows the photo stored on the acquisition, if it has one: a run may have been started or
     * saved without a photo.
     */
    private void showAcquisitionPhoto() {
        if (acquisition.getPhotoUri() != null)
            setAcquisitionPhoto(Uri.parse(acquisition.getPhotoUri()));
    }
    /**
     * Decodes the full image and posts the bitmap; on an IOException the existing preview stays.
     */
    private void setAcquisitionPhoto(Uri photoUri) {
        ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), photoUri);
        try {
            Bitmap mBitmap = ImageDecoder.decodeBitmap(source);
            viewModel.setPhoto(mBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the picked document for writing, serializes the whole acquisition with Gson and writes
     * it with the platform default charset. Returns true only when all of that completes; a null
     * descriptor or any IOException returns false.
     */
    private boolean writeJsonToUri(Uri uri, Acquisition acquisition) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                Gson gson = new Gson();
                String jsonString = gson.toJson(acquisition);
                outputStreamWriter.write(jsonString);
                // Closing the writer first flushes its buffered characters into the stream before
                // the descriptor is closed.
                outputStreamWriter.close();
                fileOutputStream.close();
                pfd.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads the whole stream into memory in 1024-byte chunks and decodes it as UTF-8 only at the
     * end, so a multi-byte character split across two chunks still decodes correctly.
     */
    private String readStringFromUri(Uri uri) throws IOException{
        InputStream inputStream = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        inputStream.close();
        return result.toString("UTF-8");
    }
    /**
     * Writes one KML Placemark by hand. Its CDATA balloon holds the date, the environment and a
     * table of value ± uncertainty: total activity with no decimals, and K, eU and eTh with one
     * decimal. With full set, it adds an img tag naming <filename>.jpeg, the name getKMZ gives the
     * photo inside the zip.
     */
    public void writeKML(File KML, boolean full) throws IOException{ /* takes care of the formatting and writes it to KML  file*/
        @SuppressLint("SimpleDateFormat")
        String measureDateTime = new SimpleDateFormat ("yyyy_MM_dd_HH_mm").format(acquisition.getTimeStamp());
        // A placemark needs coordinates, so without a fix no file is written.
        if (!acquisition.hasLocation())
            throw new IOException("No location for the KML");
        FileOutputStream fOut = new FileOutputStream(KML);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);
        outputStreamWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n" +
                "<Document>\n" +
                "<Style id=\"Style\">\n" +
                "<IconStyle id=\"Style\">\n" +
                "<Icon><href>http://maps.google.com/mapfiles/kml/shapes/triangle.png</href></Icon>" +
                "</IconStyle>\n" +
                "<BalloonStyle><text>$[description]</text></BalloonStyle>" +
                "</Style>\n" +
                "<Placemark><name></name>\n" +
                "<description>\n" +
                "<![CDATA[<body>\n" +
                "\n" +
                "<hr>\n" +
                "\n" +
                "<b> Date and time: "+ measureDateTime+"</b> "+"<br>"+"<b> Environment: ");
        outputStreamWriter.write(acquisition.getEnvironment());
        outputStreamWriter.write("</b> <br>\n" +
                "\n" +
                "<hr>\n" +
                "\n" +
                "<table align=\"center\" width=\"400px\" border=\"1\">\n" +
                "\t<tr>\n" +
                "\t\t<td colspan=\"4\">\n" +
                "\t\t\t<div align=\"center\"><strong>Total activity concentration and Isotopic abundances</strong></div>\n" +
                "\t\t</td>\n" +
                "\t</tr>\n" +
                "\t<tr>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>Total Activity</strong></div>\n" +
                "\t\t\t<div align=\"center\"><strong>Bq/kg</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>K</strong></div>\n" +
                "\t\t\t<div align=\"center\"><strong>%</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>eU</strong></div>\n" +
                "\t\t\t<div align=\"center\"><strong>ppm</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>eTh</strong></div>\n" +
                "\t\t\t<div align=\"center\"><strong>ppm</strong></div>\n" +
                "\t\t</td>\n" +
                "\t</tr>\n" +
                "\t<tr>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>");
        // Numbers follow the device locale, so in a locale with a comma separator a K value of
        // 1.25 prints as 1,3, and a total activity of 1234.6 prints as 1235.
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.0f", acquisition.getTotalActivity().getValue()));
        outputStreamWriter.write(" &#177; ");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.0f", acquisition.getTotalActivity().getUnc()));
        outputStreamWriter.write("</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbK().getValue()));
        outputStreamWriter.write(" &#177; ");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbK().getUnc()));
        outputStreamWriter.write("</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbU().getValue()));
        outputStreamWriter.write(" &#177; ");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbU().getUnc()));
        outputStreamWriter.write("</strong></div>\n" +
                "\t\t</td>\n" +
                "\t\t<td width=\"100\">\n" +
                "\t\t\t<div align=\"center\"><strong>");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbTh().getValue()));
        outputStreamWriter.write(" &#177; ");
        outputStreamWriter.write(String.format(Locale.getDefault(),"%.1f", acquisition.getAbbTh().getUnc()));
        outputStreamWriter.write("</strong></div>\n" +
                "\t\t</td>\n" +
                "\t</tr>\n" +
                "</table>\n" +
                "\n");

        if(full) {
            outputStreamWriter.write("<hr>\n" +
                    "\n" +
                    "<p> <strong> </strong></p>\n" +
                    "<div align=\"center\"> <img width=\"300\" src=\"");
            outputStreamWriter.write(acquisition.getFilename() + ".jpeg");
            outputStreamWriter.write("\"></div> <br>\n" +
                    "\n" +
                    "<hr>\n");
        }
        outputStreamWriter.write("\n" +
                "</body>]]>\n" +
                "</description>\n" +
                "<styleUrl>#Style</styleUrl>\n" +
                "<Point><coordinates>");
        // KML wants longitude before latitude. Doubles concatenated to a string use
        // Double.toString, which ignores the locale and always uses a dot.
        outputStreamWriter.write(acquisition.getLocation().getLongitude() + ",");
        outputStreamWriter.write(acquisition.getLocation().getLatitude()+"");
        outputStreamWriter.write("</coordinates></Point></Placemark>\n" +
                "</Document></kml>");
        // Closing the writer also closes fOut.
        outputStreamWriter.close();
    }

    /**
     * Writes the full KML, re-encodes the photo as a JPEG turned upright from its EXIF
     * orientation, and zips both into <filename>.kmz in internal storage. The .kml, .jpeg and .kmz
     * files share the acquisition filename, so a later export of the same run overwrites them.
     */
    public File getKMZ(Acquisition acquisition) throws IOException{
        String KMLFilename = acquisition.getFilename() + ".kml";
        File tmpKML = new File(getFilesDir(), KMLFilename);
        writeKML(tmpKML, true);

        // Retrieve photo Uri from acquisition; the KMZ needs the photo its KML shows.
        if (acquisition.getPhotoUri() == null)
            throw new FileNotFoundException("No photo for the KMZ");
        Uri imageUri = Uri.parse(acquisition.getPhotoUri());

        // Read exif metadata using original photo Uri
        InputStream inputStream = getContentResolver().openInputStream(imageUri);
        // EXIF is read from a first stream; the pixels need a second stream because the first has
        // been consumed and closed.
        ExifInterface exifInterface = new ExifInterface(inputStream);
        inputStream.close();

        // Rotate the bitmap according to the Exif orientation
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotationDegrees = exifToDegrees(orientation);
        Matrix mat = new Matrix();
        // Only an undefined orientation of 0 skips this. Normal and mirrored values get 0 from
        // exifToDegrees, so preRotate(0) leaves the matrix as identity.
        if (orientation != 0) {
            mat.preRotate(rotationDegrees);
        }

        inputStream = getContentResolver().openInputStream(imageUri);
        Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
        // With a 90 or 270 degree matrix, width and height swap, so 4000x3000 becomes 3000x4000;
        // filter true smooths the resampling.
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), mat, true);

        File tmpImage = new File(getFilesDir(), acquisition.getFilename() + ".jpeg");
        FileOutputStream outputStream = new FileOutputStream(tmpImage);
        // Quality 100 gives the least JPEG loss.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
        inputStream.close();

        File tmpKMZ= new File(getFilesDir(),acquisition.getFilename()+".kmz");
        return zipKML(tmpKML, tmpImage, tmpKMZ);
    }
    public File getKML(Acquisition acquisition) throws IOException{
        String KMLFilename = acquisition.getFilename() + ".kml";
        File tmpKML = new File(getFilesDir(), KMLFilename);
        writeKML(tmpKML, false);
        return tmpKML;
    }

    /**
     * Maps only the three pure rotation tags to degrees. Flips, transposes and every other value
     * give 0, so mirrored photos keep their stored pixels.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        return 0;
    }

    /**
     * Adds the KML and then the image, each named by its last path segment, so the archive has no
     * folders and the KML's relative img src finds the JPEG beside it.
     */
    private File zipKML(File KML,File image,File KMZ) throws IOException{
        // zips the given files into the KMZ file
        int BUFFER = 2048;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(KMZ)));
        List<File> files = new ArrayList<>();
        files.add(0, KML);
        files.add(1, image);

        try {
            byte data[] = new byte[BUFFER];
            // The inner finally closes each input even if copying fails. The outer finally closes
            // the zip stream, which finishes the archive.
            for(File f : files){
                FileInputStream fi = new FileInputStream(f);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                int count;
                String path = f.getAbsolutePath();
                try {
                    ZipEntry entry = new ZipEntry(path.substring
                            (path.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    while((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }

                } finally {
                    origin.close();
                }
            }
        } finally{
                out.close();
        }
        return KMZ;
    }

    /**
     * Copies until read returns 0 or less, printing any exception, and always tries to close the
     * output file. The input stream is not closed here, so closing it stays with the caller.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that the output stream is closed even if there's an exception.
            try {
                if ( out != null ) {
                    out.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
}
