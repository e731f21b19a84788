/*
 * Fills the first-run screen with a static ruler preview. It sets an info text showing the default
 * size in dp and places four thumbs around a square of that size, centred in the screen area below
 * the status bar. It also hides the bounding box and hands the start button's clicks to the
 * hosting NuxActivity, which the casts require to be a View.OnClickListener. Binding normally
 * happens in onViewCreated; onAttach binds only if a view already exists.
 */
package com.prireria.app.pixelruler;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class NuxFragment extends Fragment {

    /**
     * Requires a RelativeLayout parent. The coordinate becomes topMargin for vertical thumbs and
     * leftMargin otherwise, and the thumb is shown at half scale.
     */
    private static void placeThumb(View view, int coord, boolean vertical) {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (vertical) {
            layoutParams.topMargin = coord;
        } else {
            layoutParams.leftMargin = coord;
        }
        view.setLayoutParams(layoutParams);
        view.setScaleX(0.5f);
        view.setScaleY(0.5f);
    }

    private void bindContent(Context context, View parent, View.OnClickListener listener) {
        Resources res = context.getResources();
        final int unitSize = res.getDimensionPixelSize(R.dimen.default_size);
        final int thumbMargin = res.getDimensionPixelSize(R.dimen.thumb_safe_margin);

        WindowManager windowManager = ContextCompat.getSystemService(context, WindowManager.class);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;

        TextView infoView = parent.findViewById(R.id.info_button);
        // Dividing pixels by density gives dp, and ceil rounds it up. For example, 168 px at
        // density 2.625 gives 64. The same value fills both format arguments because the preview
        // is square.
        infoView.setText(res.getString(R.string.info_dp, Math.ceil(unitSize / density), Math.ceil(unitSize / density)));

        final int screenX = metrics.widthPixels;
        // Subtracting the status bar height centres the preview vertically in the area the overlay
        // can use.
        final int screenY = metrics.heightPixels - RulerService.getStatusBarHeight(res);

        // Example: screenX 1080, unitSize 200, thumbMargin 10 place the left thumb at 450 and the
        // right at 650. The pair is one unitSize apart and centred.
        placeThumb(parent.findViewById(R.id.thumb_left),
                (screenX - unitSize) / 2 + thumbMargin, false);
        placeThumb(parent.findViewById(R.id.thumb_right),
                (screenX + unitSize) / 2 + thumbMargin, false);
        placeThumb(parent.findViewById(R.id.thumb_top),
                (screenY - unitSize) / 2 + thumbMargin, true);
        placeThumb(parent.findViewById(R.id.thumb_bottom),
                (screenY + unitSize) / 2 + thumbMargin, true);

        parent.findViewById(R.id.bounding_box).setVisibility(View.INVISIBLE);

        parent.findViewById(R.id.nux_start).setOnClickListener(listener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // On a normal first attach, onCreateView has not yet run and getView() is null, so binding
        // is left to onViewCreated.
        View view = getView();
        if (view != null) {
            NuxActivity activity = (NuxActivity) getActivity();
            bindContent(activity, view, activity);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nux, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() is null when the fragment is detached, and the cast fails unless the host
        // is a NuxActivity.
        NuxActivity activity = (NuxActivity) getActivity();
        if (activity != null) {
            bindContent(activity, view, activity);
        }
    }
}
