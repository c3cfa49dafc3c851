/*
 * Fills each row of the permission list from a UserProto with its icon, name and description,
 * reusing a recycled row view when the list offers one.
 */
package com.rallalor.changecloth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 协议页权限说明列表的适配器
 */
public class ProtoItemAdapter extends ArrayAdapter<UserProto> {
    private final int resourceId;

    public ProtoItemAdapter(Context context, int resourceId, List<UserProto> objects) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated from the layout id given to the constructor, with attachToRoot false
        // because the list adds the view itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        UserProto proto = getItem(position);
        ((ImageView) view.findViewById(getId("protoIcon"))).setImageResource(proto.getIconId());
        ((TextView) view.findViewById(getId("protoName"))).setText(proto.getName());
        ((TextView) view.findViewById(getId("protoDesc"))).setText(proto.getDescription());
        return view;
    }

    private int getId(String name) {
        // Ids are looked up by name at run time, so the row layout must define protoIcon,
        // protoName and protoDesc; an unknown name yields 0.
        return getContext().getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
