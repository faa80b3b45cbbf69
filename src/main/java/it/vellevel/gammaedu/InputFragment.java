package it.vellevel.gammaedu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import it.vellevel.gammaedu.databinding.FragmentInputBinding;

/**
 * A fragment where user could provide some necessary information to start a new measurement: a run name,
 * the environment and the desired measuring time.
 */
public class InputFragment extends Fragment {

    /**
     * Not read anywhere.
     */
    private String TAG = "InputFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private boolean wasPhotoTaken = false;

    private FragmentInputBinding binding;
    private MyViewModel viewModel;

    public InputFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InputFragment.
     */
    public static InputFragment newInstance(String param1, String param2) {
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Scoped to the activity, so this is the same MyViewModel the activity and the other
        // fragments use. Commands and data set here reach their observers.
        viewModel = new ViewModelProvider(requireActivity()).get(MyViewModel.class);

        // handle back pressed
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press is consumed here instead of popping the back stack. STOPDISC and then
                // NEWDAQ are sent in this order, and setValue hands each one to active command
                // observers before the next is set.
                viewModel.setCommand("STOPDISC");
                viewModel.setCommand("NEWDAQ");
            }
        };
        // Bound to this fragment's lifecycle, so the callback works only while the fragment is
        // started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding =  FragmentInputBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.imageViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is published unless all three fields are non-empty and a photo is
                // showing. Otherwise only a toast appears.
                if (isInputComplete()) {
                    String runName = binding.editTextRunName.getText().toString();
                    String environment = binding.editTextEnvironment.getText().toString();
                    int timeMins = parseInputMinutes(binding.editTextMinutes.getText().toString());
                    InputData inputData = new InputData(runName, environment, timeMins);
                    // Publishing InputData is the only effect here. Moving to the acquisition
                    // screen happens later, when the acquisition status becomes DAQ.
                    viewModel.setInputData(inputData);
                }
                else {
                    Toast.makeText(requireActivity(), getResources().getText(R.string.missing_inputs),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        //set on click listener che metti sul capturedPhotoView per fare la foto
        binding.capturedPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The photo comes back through getPhoto(), which updatePhoto observes.
                    viewModel.setCommand("PHOTO");
            }
        });

        // observers
        viewModel.getAcquisition().observe(getViewLifecycleOwner(), this::updateAcquisition);
        // LiveData delivers the latest value as soon as the view owner is active. A recreated view
        // therefore shows an existing photo at once and reacts to the current acquisition status.
        viewModel.getPhoto().observe(getViewLifecycleOwner(), this::updatePhoto);
    }

    /**
     * Observer for MyViewModel acquisition.
     * @param acquisition data acquisition
     */
    private void updateAcquisition(Acquisition acquisition) {
        handleFragmentTransaction(acquisition);
    }


    /**
     * Observer for MyViewModel photo.
     * @param bitmap acquired photo
     */
    private void updatePhoto(Bitmap bitmap) {
        // A null bitmap restores the placeholder and clears wasPhotoTaken, which blocks the start
        // button.
        if (bitmap != null) {
            binding.capturedPhotoView.setImageBitmap(bitmap);
            wasPhotoTaken = true;
        }
        else {
            binding.capturedPhotoView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_box_photo));
            wasPhotoTaken = false;
        }
    }

    /**
     * Check if the user provided all the required inputs.
     * @return true if all the required data were provided, false otherwise
     */
    private boolean isInputComplete() {
        // Text made only of spaces is not equal to "", so it passes these checks.
        if(binding.editTextRunName.getText().toString().equals("")) {
            return false;
        }
        if(binding.editTextEnvironment.getText().toString().equals("")) {
            return false;
        }
        if(binding.editTextMinutes.getText().toString().equals("")) {
            return false;
        }
        if (!wasPhotoTaken) {
            return false;
        }
        return true;
    }

    /**
     * Manage fragment navigation, based on the status of the detector.
     * @param acquisition data acquisition
     */
    private void handleFragmentTransaction(Acquisition acquisition) {
        // IDLE keeps this screen and DAQ moves to acquisition. Every other status returns to the
        // main menu.
        if (acquisition.getDetectorStatus() == DetectorStatus.DAQ) {
            // cambia fragment
            NavHostFragment.findNavController(this).navigate(R.id.action_inputFragment_to_acquisitionFragment);
        }
        else if (acquisition.getDetectorStatus() != DetectorStatus.IDLE) {
            NavHostFragment.findNavController(this).navigate(R.id.action_inputFragment_to_FirstFragment);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Parse minutes string in an integer value.
     * @param minutes string that represents the desired measuring time in minutes
     * @return minutes int value
     */
    private int parseInputMinutes(String minutes) {
        // Rounds to whole minutes with a floor of 1. "2.6" gives 3, "0.4" and "-5" give 1, and
        // unparsable text such as "abc" also gives 1.
        int min = 1;
        try {
            double min_double = Double.parseDouble(minutes);
            min = (int) Math.round(min_double);
            if (min <= 0) {
                min = 1;
            }
        }
        catch (NumberFormatException e) {
            min = 1;
        }
        return min;
    }
}
