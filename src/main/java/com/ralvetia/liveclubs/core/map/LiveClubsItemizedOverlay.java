/*
 * Shows an info balloon over a club's map marker and opens that club's detail screen when the
 * balloon is tapped. The constructor inflates one balloon view and keeps references to its text
 * and image views. Each marker tap refills those views from the club at the same index, places the
 * balloon above the marker and adds it to the map. Tapping the balloon reads idClubClicked, which
 * only a marker tap sets, and a touch-down anywhere on the map removes the balloon again.
 */
package com.ralvetia.liveclubs.core.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.utils.RalveTiaItemizedOverlay;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;

import java.util.List;

public class LiveClubsItemizedOverlay extends RalveTiaItemizedOverlay {
    /**
     * Balloon width in density-independent pixels; onTap converts it to real pixels for the
     * current screen.
     */
    private static final int BALLOON_WIDTH = 250;
    private Context context;
    private MapView mapa;
    private List<LiveClub> listClubs;
    private LayoutInflater inflater;
    private RelativeLayout balloon;
    private RalveTiaImageDownloader iconDw;
    private TextView noteText;
    private TextView textmsg;
    private TextView friends;
    private ImageView im;
    /**
     * Id of the club whose marker was tapped last; onTap sets it, and the balloon's click listener
     * reads it for the detail screen and the analytics event.
     */
    private String idClubClicked;

    public LiveClubsItemizedOverlay(final Context c, final Drawable defaultMarker,
            final MapView map, final List<LiveClub> listClubs) {

        super(defaultMarker);
        iconDw = SCImageLoaderFactory.getLoader();
        context = c;
        mapa = map;
        this.listClubs = listClubs;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One balloon view is reused for every marker; it is inflated with no parent because the
        // map adds it later in onTap.
        balloon = (RelativeLayout) inflater.inflate(R.layout.map_pin_ballon, null);

        balloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(context, LiveClubsDetailedActivity.class);
                i.putExtra("club", idClubClicked);
                i.putExtra("from_map", true);

                // Takes the balloon off the map before the detail screen starts.
                mapa.removeAllViews();
                context.startActivity(i);

                EasyTracker.getTracker().trackEvent("Click", "Bocadillo de local en el mapa",
                        idClubClicked, 0);
            }
        });

        noteText = (TextView) balloon.findViewById(R.id.note_label);
        textmsg = (TextView) balloon.findViewById(R.id.note_text);
        friends = (TextView) balloon.findViewById(R.id.friends_text);
        im = (ImageView) balloon.findViewById(R.id.club_icView);
    }

    @Override
    protected boolean onTap(final int index) {
        // Removes the previous balloon first, because the same view is added again below and a
        // view cannot be added while it still has a parent.
        mapa.removeAllViews();

        // Relies on listClubs being in the same order as the overlay items, since the one tap
        // index addresses both.
        LiveClub club = listClubs.get(index);
        idClubClicked = club.getId();
        EasyTracker.getTracker().trackEvent("Click", "Icono de local en el mapa", idClubClicked, 0);

        noteText.setText(club.getName());
        textmsg.setText(club.getTipoLocal());

        // Zero friends hides the line but keeps its space (INVISIBLE rather than GONE); one uses
        // the singular string and more use the plural, e.g. 3 gives " 3 " followed by the plural
        // text.
        int amigos = club.getAmigosEnClub();
        if (amigos == 0) {
            friends.setVisibility(View.INVISIBLE);
        } else if (amigos == 1) {
            friends.setVisibility(View.VISIBLE);
            friends.setText(" " + Integer.toString(amigos) + " "
                    + context.getString(R.string.friend_in_club));
        } else {
            friends.setVisibility(View.VISIBLE);
            friends.setText(" " + Integer.toString(amigos) + " "
                    + context.getString(R.string.friends_in_club));
        }

        iconDw.download(club.getClubIcon(), im, android.R.color.transparent, true);

        // Converts the marker's geo point to screen pixels and moves it up by half the marker's
        // height; e.g. a 40 px marker at y 600 gives y 580, and the balloon's bottom centre is
        // anchored there once the point is converted back to a geo point.
        GeoPoint g = getItem(index).getPoint();
        Point markerBottom = new Point();
        mapa.getProjection().toPixels(g, markerBottom);

        final Drawable marker = getItem(index).getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
        markerBottom.y -= marker.getBounds().height() / 2;
        // For example, 250 dip becomes 500 px on a screen with density 2.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BALLOON_WIDTH,
                context.getResources().getDisplayMetrics());
        MapView.LayoutParams params = new MapView.LayoutParams(px,
                MapView.LayoutParams.WRAP_CONTENT,
                mapa.getProjection().fromPixels(markerBottom.x, markerBottom.y),
                MapView.LayoutParams.BOTTOM_CENTER);

        balloon.setLayoutParams(params);
        balloon.postInvalidate();

        mapa.addView(balloon);
        // Pans the map so the tapped club is centred.
        mapa.getController().animateTo(g);

        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
        // A new press anywhere on the map closes an open balloon; returning false lets the map
        // still handle the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapView.removeAllViews();
        }

        return false;
    }

    @Override
    protected int getIndexToDraw(final int drawingOrder) {
        // Item i is drawn at step i, so items are drawn in the order they were added.
        return drawingOrder;
    }
}
