/*
 * Shows a slider of nine bundled banner images and a three-second countdown. During the countdown
 * a progress bar fills from 0 to 100 while recent model names are requested from the
 * "recent_model" link. Each successful reply replaces the list's adapter with one that shows the
 * names prefixed by their index. When the countdown ends, the bar and loading text are hidden and
 * the list is shown. The timer and request queue are kept in fields so onDestroyView can end them.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private ProgressBar progressBar;
    private TextView loadingText;
    ListView listView;
    private CountDownTimer timer;
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        loadingText = view.findViewById(R.id.loadingText);
        listView = view.findViewById(R.id.listView);

        progressBar.setMax(100);  // থ্রেশোল্ড 100 এ সেট করুন
        progressBar.setProgress(0);  // প্রাথমিক প্রোগ্রেস শূন্য
        progressBar.setVisibility(View.VISIBLE);  // ProgressBar দেখান
        loadingText.setVisibility(View.VISIBLE);  // "লোড হচ্ছে..." টেক্সট দেখান
        queue = Volley.newRequestQueue(requireContext());
        // The timer starts before the list has any adapter; the replies requested in onTick fill
        // it.
        startProgressTimer();  // টাইমার শুরু করুন

        ArrayList<SlideModel> allImages = new ArrayList<>();
        allImages.add(new SlideModel(R.drawable.banner1, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner2, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner3, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner4, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner5, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner6, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner7, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner8, ScaleTypes.FIT));
        allImages.add(new SlideModel(R.drawable.banner9, ScaleTypes.FIT));
        ImageSlider imageSlider = view.findViewById(R.id.image_slider);
        imageSlider.setImageList(allImages);

        return view;
    }

    private void startProgressTimer() {
        // With a 30 ms interval over 3000 ms, onTick runs roughly a hundred times before onFinish.
        timer = new CountDownTimer(3000, 30) {  // 3 সেকেন্ড টাইমার, প্রতি 30ms আপডেট
            @Override
            public void onTick(long millisUntilFinished) {
                // প্রোগ্রেস ক্যালকুলেট করুন
                int progress = (int) ((3000 - millisUntilFinished) * 100 / 3000);
                // With 1500 ms left, (3000 - 1500) * 100 / 3000 = 50. The arithmetic runs in long,
                // and the result always stays within 0 to 100, so the int cast is exact.
                progressBar.setProgress(progress);  // প্রোগ্রেস আপডেট করুন
                progressBar.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);

                //list element network
                String URL = Constants.LINKS.get("recent_model");
                // This runs on every tick, so each tick sends its own request on the view's queue.
                // Every successful response installs a new adapter.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                        response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The reply must be an object holding a "recent_update_model"
                                // array. If that key is missing, the catch below runs and the list
                                // keeps its previous adapter.
                                JSONArray jsonArray = jsonObject.getJSONArray("recent_update_model");
                                String[] brandNames = new String[jsonArray.length()];

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    brandNames[i] = jsonArray.getString(i);
                                }

                                // A new adapter over a new array replaces the old one, so the list
                                // shows the latest reply in full and never a mix of replies.
                                CustomArrayAdapter adapter = new CustomArrayAdapter(requireContext(), R.layout.home_recent_item, brandNames);
                                listView.setAdapter(adapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                        });
                queue.add(stringRequest);
            }

            @Override
            public void onFinish() {
                // Progress is set to 100 here because the last tick can stop short of it; with 30
                // ms left, a tick gives 2970 * 100 / 3000 = 99.
                progressBar.setProgress(100);  // ফাইনাল প্রোগ্রেস 100 এ সেট করুন
                progressBar.setVisibility(View.GONE);  // ProgressBar লুকান
                loadingText.setVisibility(View.GONE);
                // The list becomes visible here and shows whichever adapter the latest reply
                // installed.
                listView.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /** The timer and the replies still to come need the view and its context, so both end here. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.cancel();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    // কাস্টম ArrayAdapter ক্লাস
    private static class CustomArrayAdapter extends ArrayAdapter<String> {
        private final int resource;
        private final String[] items;

        public CustomArrayAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
            this.resource = resource;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as given; only a null convertView inflates a new one.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(resource, parent, false);
            }

            // The whole row is cast to TextView, so home_recent_item must have a TextView as its
            // root view.
            TextView textView = (TextView) view;
            // Rows are numbered from zero: item "A15" at position 2 shows "2:  A15".
            textView.setText(position + ":  " + items[position]);
            return view;
        }
    }
}
