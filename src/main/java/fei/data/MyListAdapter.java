/*
 * Feeds the grid one square ImageView per PicManager entry, showing that entry's thumbnail and
 * turning the view by the entry's rotation degree. Views handed back for reuse keep their size and
 * scale type, and each call sets the bitmap and rotation again. After setList the caller has to
 * notify the grid before it shows the new list.
 */
package fei.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * The grid's tiles: each entry's thumbnail, turned by its rotation.
 */
public class MyListAdapter extends BaseAdapter {
    private Context context;
    private List<PicManager> list;

    public MyListAdapter(Context context, List<PicManager> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<PicManager> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order rather than the pictures.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Integer division: a 1080-pixel-wide screen gives 216-pixel tiles.
            int side = ShareVar.w_screen / 5;
            imageView.setLayoutParams(new GridView.LayoutParams(side, side));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        PicManager pic = list.get(position);
        imageView.setImageBitmap(pic.getBitmapForDisplay());
        // The view is turned, not the bitmap, so the thumbnail itself stays unrotated.
        imageView.setRotation(pic.getRotationDegree());
        return imageView;
    }
}
