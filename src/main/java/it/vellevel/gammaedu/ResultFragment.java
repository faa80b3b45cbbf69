/*
 * Shows a finished measurement: the spectrum chart, run summary, count rates, abundances, location
 * and photo, all redrawn whenever the shared acquisition changes. Each update also drives the
 * workflow by command: an unsaved DONE acquisition sends SAVE, a saved one sends STOPDISC, and
 * status NONE navigates back to the first screen. Back press and the new-result button both send
 * NEWDAQ instead of popping the stack, so leaving waits for the acquisition to report NONE.
 */
package it.vellevel.gammaedu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import it.vellevel.gammaedu.databinding.FragmentResultBinding;

import java.util.Locale;
import java.util.Objects;

/**
 * A fragment used to display the acquired spectrum.
 */
public class ResultFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private FragmentResultBinding binding;
    private MyViewModel viewModel;
    /**
     * Latest acquisition received by the observer, stored after the views are filled.
     */
    private Acquisition acquisition;
    /**
     * Rebuilt in each onViewCreated so it draws into the current view's chart.
     */
    private Histogram histogram;



    public ResultFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ResultFragment.
     */
    public static ResultFragment newInstance(String param1, String param2) {
        ResultFragment fragment = new ResultFragment();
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
        // Activity scope shares the instance with the other fragments, so the acquisition observed
        // here is the one they observe.
        viewModel = new ViewModelProvider(requireActivity()).get(MyViewModel.class);

        // handle back pressed
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // This enabled callback replaces the default back action, and nothing is navigated
                // here.
                viewModel.setCommand("NEWDAQ");
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding =  FragmentResultBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before the observer is registered because every update calls setSpectrum on it.
        histogram = new Histogram(requireActivity(), binding.chart);

        binding.newResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same command as the back press.
                viewModel.setCommand("NEWDAQ");
            }
        });

        binding.viewResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setCommand("VIEW");
            }
        });

        binding.shareResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireNonNull throws NullPointerException if no acquisition has been set yet.
                // Sharing needs a location; without one, only a toast is shown.
                if (Objects.requireNonNull(viewModel.getAcquisition().getValue()).hasLocation())
                    viewModel.setCommand("SHARE");
                else
                    Toast.makeText(requireActivity(), getResources().getText(R.string.missing_location),
                            Toast.LENGTH_SHORT).show();
            }
        });

        // observer
        viewModel.getAcquisition().observe(getViewLifecycleOwner(), this::updateAcquisition);
        // The photo is read once rather than observed, so a photo set later is not shown until the
        // view is recreated.
        binding.imageViewPhoto.setImageBitmap(viewModel.getPhoto().getValue());
    }

    /**
     * Observer for MyViewModel acquisition.
     * @param acquisition data acquisition.
     */
    private void updateAcquisition(Acquisition acquisition) {
        // Saved wins over status: a saved acquisition asks to disconnect even when DONE, and an
        // unsaved DONE one asks to save. Any other unsaved state sends nothing.
        if (acquisition.isSaved()) {
            viewModel.setCommand("STOPDISC");
        }
        else if(acquisition.getDetectorStatus() == DetectorStatus.DONE){
            viewModel.setCommand("SAVE");
        }
        histogram.setSpectrum(acquisition.getSpectrum());
        binding.resultSummary.runNameTextView.setText(acquisition.getRunName());
        binding.resultSummary.elapsedTextView.setText(MeasureTimer.hmsTimeFormatter(acquisition.getElapsed()));
        binding.resultSummary.environmentTextView.setText(acquisition.getEnvironment());
        // Prints the value and uncertainty to one decimal in the default locale. For example,
        // 12.345 and 0.67 give 12.3 ± 0.7, or 12,3 ± 0,7 where the comma is the decimal separator.
        String cpsKString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getCpsK().getValue(), acquisition.getCpsK().getUnc());
        String cpsBiString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getCpsBi().getValue(), acquisition.getCpsBi().getUnc());
        String cpsTlString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getCpsTl().getValue(), acquisition.getCpsTl().getUnc());

        binding.resultLayout.cpsK.setText(cpsKString);
        binding.resultLayout.cpsTl.setText(cpsTlString);
        binding.resultLayout.cpsBi.setText(cpsBiString);

        // Units are appended after formatting: percent for K, and ppm for U and Th.
        String abbKString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getAbbK().getValue(), acquisition.getAbbK().getUnc())  + " %";
        String abbUString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getAbbU().getValue(), acquisition.getAbbU().getUnc()) + " ppm";
        String abbThString = String.format(Locale.getDefault(), "%.1f ± %.1f",
                acquisition.getAbbTh().getValue(), acquisition.getAbbTh().getUnc()) + " ppm";
        binding.resultLayout.abK.setText(abbKString);
        binding.resultLayout.abU.setText(abbUString);
        binding.resultLayout.abTh.setText(abbThString);

        // Without a location, both coordinates show the not-available text instead of keeping
        // earlier values.
        if(acquisition.hasLocation()) {
            binding.resultSummary.latitudeTextView.setText(acquisition.getLocation().getFormattedLatitudeInDegree());
            binding.resultSummary.longitudeTextView.setText(acquisition.getLocation().getFormattedLongitudeInDegree());
        }
        else {
            binding.resultSummary.latitudeTextView.setText(R.string.not_available);
            binding.resultSummary.longitudeTextView.setText(R.string.not_available);
        }

        this.acquisition = acquisition;
        // Navigation comes last so the views are filled before a NONE status leaves the screen.
        handleFragmentTransaction(acquisition);
    }

    /**
     * Manage fragment navigation, based on the status of the detector.
     * @param acquisition data acquisition
     */
    private void handleFragmentTransaction(Acquisition acquisition) {
        // Only NONE navigates; every other status keeps this screen.
        if (acquisition.getDetectorStatus() == DetectorStatus.NONE) {
            NavHostFragment.findNavController(this).navigate(R.id.action_resultFragment_to_FirstFragment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binding = null;
    }
}
