/*
 * Supplies the city search rows: each row shows "name, country" and a second line with latitude
 * and longitude, both formatted by the static helpers. Rows are inflated only when the list has
 * none to recycle. The list passed in is used directly rather than copied.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import lcf.clock.R;
import lcf.weather.City;

/**
 * Rows of found cities: name and country, and the coordinates below.
 */
public class CityListAdapter extends BaseAdapter
{
    private final Context mContext;
    private final List<City> mList;

    public CityListAdapter(Context context, List<City> list)
    {
        mContext = context;
        mList = list;
    }

    /**
     * Degrees with four decimals and the hemisphere letter: 55.7558° N, 37.6173° E.
     */
    public static String getLatitude(Context context, float lat)
    {
        // Locale.US keeps the decimal point a dot in every language. Zero counts as north, and a
        // negative value such as -33.8688 prints as 33.8688° S.
        return String.format(Locale.US, "%.4f° ", Math.abs(lat)) + context.getString(lat < 0 ? R.string.S : R.string.N);
    }

    public static String getLongtitude(Context context, float lon)
    {
        // Negative longitudes print as west and zero counts as east, the same way as latitude.
        return String.format(Locale.US, "%.4f° ", Math.abs(lon)) + context.getString(lon < 0 ? R.string.W : R.string.E);
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public City getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row still holds its old labels; both are overwritten below.
        View row = convertView;
        if (row == null)
        {
            row = LayoutInflater.from(mContext).inflate(R.layout.cityrow, parent, false);
        }
        final City city = mList.get(position);
        ((TextView) row.findViewById(R.id.label)).setText(city.getName() + ", " + city.getCountry());
        ((TextView) row.findViewById(R.id.extraData)).setText(getLatitude(mContext, city.getLatitude()) + " , " + getLongtitude(mContext, city.getLongtitude()));
        return row;
    }
}
