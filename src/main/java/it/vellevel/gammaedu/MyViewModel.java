/*
 * Holds the values the fragments share through the activity: command strings for whatever observes
 * them, the current acquisition, the run inputs and the captured photo. Each setter uses setValue,
 * which must run on the main thread and notifies active observers at once, so each of two
 * consecutive commands reaches them.
 */
package it.vellevel.gammaedu;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyViewModel extends ViewModel {
    private final MutableLiveData<String> command = new MutableLiveData<String>();
    private final MutableLiveData<Acquisition> acquisition = new MutableLiveData<Acquisition>();
    private final MutableLiveData<InputData> inputData = new MutableLiveData<>();
    private final MutableLiveData<Bitmap> photo = new MutableLiveData<>();

    public void setCommand(String item) {
        command.setValue(item);
    }

    public LiveData<String> getCommand() {
        return command;
    }

    public void setAcquisition(Acquisition acquisition) {
        this.acquisition.setValue(acquisition);
    }

    public LiveData<Acquisition> getAcquisition() {
        return acquisition;
    }

    public void setInputData(InputData inputData) {this.inputData.setValue(inputData); }

    public LiveData<InputData> getInputData() {return inputData; }

    public void setPhoto(Bitmap bitmap) {this.photo.setValue(bitmap); }

    public LiveData<Bitmap> getPhoto() {return photo; }
}
