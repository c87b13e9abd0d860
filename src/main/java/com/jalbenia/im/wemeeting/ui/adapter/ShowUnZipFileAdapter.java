/*
 * Shows the entries of an extracted archive as rows built from maps keyed fImg, fType, fPath,
 * fName, fIsDir and fInfo. Every row first shows the drawable whose resource id is stored under
 * fImg. For png and jpg entries, Glide then replaces that drawable with the image file at fPath.
 * Folders show fInfo as text, while files treat it as a number and show it formatted as a size
 * after a fixed label.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ShowUnZipFileAdapter extends BaseListAdapter<Map<String, Object>> {
    private List<Map<String, Object>> localFile;

    public ShowUnZipFileAdapter(Context context, List<Map<String, Object>> localFile) {
        super(context, localFile);
        this.localFile = localFile;

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        Map<String, Object> map = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_un_zip_floder, null);
            holder = new ViewHolder();
            holder.imgFileAvatar = (ImageView) view.findViewById(R.id.floder_img);
            holder.fileName = (TextView) view.findViewById(R.id.floder_name);
            holder.fileInfo = (TextView) view.findViewById(R.id.floder_info);
            view.setTag(holder);
        } else {
            // Before reuse, any pending Glide load is cancelled and the old bitmap dropped, so a
            // thumbnail from the previous row cannot appear here.
            holder = (ViewHolder) view.getTag();
            Glide.with(context).clear(holder.imgFileAvatar);
            holder.imgFileAvatar.setImageBitmap(null);
        }
        Log.d("file_position", String.valueOf(position));
        // fImg must hold an Integer resource id; the cast fails on any other type.
        holder.imgFileAvatar.setImageResource((Integer) map.get("fImg"));
        // Type matching is exact and case-sensitive, so PNG keeps the plain icon. The icon set
        // above stays visible until Glide delivers the image.
        if (map.get("fType").equals("png") || map.get("fType").equals("jpg")) {
            RequestOptions options = new RequestOptions();
            options.fitCenter();
            Glide.with(context).load(new File(map.get("fPath").toString())).apply(options).into(holder.imgFileAvatar);
        }
        holder.fileName.setText(map.get("fName").toString());
        // Only a Boolean true counts as a folder, and any other value takes the file branch. There
        // fInfo must parse as a number, or Double.parseDouble throws NumberFormatException.
        if (localFile.get(position).get("fIsDir").equals(true)) {
            holder.fileInfo.setText(map.get("fInfo").toString());
        } else {
            holder.fileInfo.setText("文件大小:" + FileUtils.FormetFileSize(Double.parseDouble(String.valueOf(map.get("fInfo")))));
        }
        return view;
    }


    public static class ViewHolder {
        ImageView imgFileAvatar;
        TextView fileName;
        TextView fileInfo;
    }
}
