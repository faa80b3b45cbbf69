/*
 * Start screen that sends commands through the activity-scoped MyViewModel and navigates once the
 * observed acquisition reports a detector status. The new-measurement button sends CONN and shows
 * a cancellable connection dialog, and the other button sends OPEN. The observer registered in
 * onViewCreated dismisses that dialog and moves to the input, acquisition or result screen for
 * IDLE, DAQ or DONE. Any other status leaves the screen and the dialog as they are.
 */
package it.vellevel.gammaedu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import it.vellevel.gammaedu.databinding.FragmentMainBinding;

/**
 * Welcome fragment: it allows to connect to a detector or to see a previously acquired spectrum.
 */
public class MainMenuFragment extends Fragment {

    private FragmentMainBinding binding;
    /**
     * Built once in onCreate and reused for every connection attempt; it is shown only by the
     * new-measurement button and dismissed on navigation or view destruction.
     */
    private AlertDialog alertDialog;
    private MyViewModel viewModel;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        binding = FragmentMainBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this fragment shares the same instance, commands and
        // acquisition with the other fragments that request it from the activity.
        viewModel = new ViewModelProvider(requireActivity()).get(MyViewModel.class);

        // Prepare the dialog shown while connecting to the detector.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // set the cancel action
        builder.setNegativeButton(R.string.conn_dialog_cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                // Cancelling only sends STOPDISC; the dialog's negative button closes the dialog
                // by itself.
                viewModel.setCommand("STOPDISC");
            }
        });

        builder.setTitle(R.string.conn_dialog_title);
        alertDialog = builder.create();
    }

    /**
     * Manage fragment navigation, based on the status of the detector.
     * @param acquisition data acquisition
     */
    private void handleFragmentTransaction(Acquisition acquisition) {
        if (acquisition.getDetectorStatus() == DetectorStatus.IDLE) {
            alertDialog.dismiss();
            // cambia fragment
            NavHostFragment.findNavController(this).navigate(R.id.action_FirstFragment_to_inputFragment);
        }
        else if(acquisition.getDetectorStatus() == DetectorStatus.DAQ) {
            alertDialog.dismiss();
            // cambia fragment
            NavHostFragment.findNavController(this).navigate(R.id.action_FirstFragment_to_acquisitionFragment);
        }
        else if (acquisition.getDetectorStatus() == DetectorStatus.DONE) {
            alertDialog.dismiss();
            // cambia fragment
            NavHostFragment.findNavController(this).navigate(R.id.action_FirstFragment_to_resultFragment);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.setCommand("CONN");
                alertDialog.show();
            }
        });
        binding.buttonOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setCommand("OPEN");
            }
        });
        // LiveData hands its current value to a new observer, so an acquisition already holding
        // IDLE, DAQ or DONE navigates as soon as this view starts. Observing with the view
        // lifecycle owner drops the observer when the view is destroyed.
        viewModel.getAcquisition().observe(getViewLifecycleOwner(), this::handleFragmentTransaction);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog still showing would leak its window with the view.
        alertDialog.dismiss();
        binding = null;
    }

}
