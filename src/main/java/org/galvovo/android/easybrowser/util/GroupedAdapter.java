/*
 * Feeds an ExpandableListView from a list of groups, each pairing a header built from one JSON
 * object with child rows built from a JSON array. For every header or child view the adapter
 * inflates a fresh view from the group's layout id and passes it, with its JSON, to the group's
 * binder; a failure is logged and gives a null view. Groups are appended with addGroup and dropped
 * with clearGroups, and per-group flags decide whether children are selectable and whether the
 * header stays clickable.
 */
package org.galvovo.android.easybrowser.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupedAdapter extends BaseExpandableListAdapter {
    /**
     * One section of the list: header layout, data and binder, plus the child array, child layout
     * and child binder. The adapter reads these fields directly on each view request, so changes
     * made through the setters show up the next time views are built.
     */
    public static class Group {
        private int headerView;
        private JSONObject headerData;
        private JSONViewBinder headerBinder;

        private JSONArray items;
        private int itemView;
        private JSONViewBinder itemBinder;
        /**
         * Both flags start true: isSelectable is returned for every child of the group, and a
         * false isCollapsible makes the header view neither clickable nor focusable.
         */
        private boolean isSelectable = true;
        private boolean isCollapsible = true;
        /**
         * Read only by toString, where it appears in log messages.
         */
        private String name = null;

        public Group(int headerView, JSONObject headerData, JSONViewBinder headerBinder, JSONArray items, int itemView, JSONViewBinder itemBinder) {
            this.headerView = headerView;
            this.headerData = headerData;
            this.headerBinder = headerBinder;
            this.items = items;
            this.itemView = itemView;
            this.itemBinder = itemBinder;
        }

        @Override
        public String toString() {
            return "Group [name=" + name + ", headerData=" + headerData + ", items=" + items + ", isSelectable=" + isSelectable + ", isCollapsible=" + isCollapsible + "]";
        }

        public int getHeaderView() {
            return headerView;
        }

        public void setHeaderView(int headerView) {
            this.headerView = headerView;
        }

        public JSONObject getHeaderData() {
            return headerData;
        }

        public void setHeaderData(JSONObject headerData) {
            this.headerData = headerData;
        }

        public JSONViewBinder getHeaderBinder() {
            return headerBinder;
        }

        public void setHeaderBinder(JSONViewBinder headerBinder) {
            this.headerBinder = headerBinder;
        }

        public JSONArray getItems() {
            return items;
        }

        public void setItems(JSONArray items) {
            this.items = items;
        }

        public int getItemView() {
            return itemView;
        }

        public void setItemView(int itemView) {
            this.itemView = itemView;
        }

        public JSONViewBinder getItemBinder() {
            return itemBinder;
        }

        public void setItemBinder(JSONViewBinder itemBinder) {
            this.itemBinder = itemBinder;
        }

        public boolean isSelectable() {
            return isSelectable;
        }

        public void setSelectable(boolean isSelectable) {
            this.isSelectable = isSelectable;
        }

        public boolean isCollapsible() {
            return isCollapsible;
        }

        public void setCollapsible(boolean isCollapsible) {
            this.isCollapsible = isCollapsible;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private List<Group> groups = new ArrayList<Group>();

    public GroupedAdapter(Context context) {
        this.context = context;
        // Inflater taken from the system service; setInflater can replace it, and the view methods
        // always use the current one.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Group g = groups.get(groupPosition);
        // A group with null items reports zero children rather than throwing.
        return g.getItems() != null ? g.getItems().length() : 0;
    }

    @Override
    public Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        JSONObject jsonObject;
        try {
            jsonObject = groups.get(groupPosition).getItems().getJSONObject(childPosition);
        } catch (JSONException e) {
            Log.w("EasyBrowser", "Failed to get group/child: " + groupPosition + ", " + childPosition, e);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, in line with hasStableIds returning false, so they shift when
        // groups are added or cleared.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        try {
            Group g = getGroup(groupPosition);
            v = inflater.inflate(g.headerView, parent, false);
            if (v == null) {
                // Any failure in this block, such as a null binder or one that throws, is caught
                // below, logged, and turned into a null view for this group.
                throw new Exception("No for for id " + g.headerView);
            }
            g.headerBinder.bindView(v, g.headerData);
            if (!g.isCollapsible) {
                v.setClickable(false);
                v.setFocusable(false);
            }
        } catch (Exception e) {
            Log.w("EasyBrowser", "Failed to bind view for group " + groupPosition, e);
            v = null;
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Built the same way as headers: a fresh view each call, bound to the child object at
        // childPosition; a bad index, null items or a failing binder gives a logged null.
        Group g = groups.get(groupPosition);
        View v;
        try {
            v = inflater.inflate(g.itemView, parent, false);
            if (v == null) {
                throw new Exception("No for for id " + g.itemView);
            }
            g.itemBinder.bindView(v, g.items.getJSONObject(childPosition));
        } catch (Exception e) {
            Log.w("EasyBrowser", "Failed to get View for group/child:  "+ groupPosition + "/" + childPosition + "; for group " + g, e);
            v = null;
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Decided per group: childPosition is ignored, so all children of a group share the same
        // answer.
        return getGroup(groupPosition).isSelectable;
    }

    /**
     * Unlike clearGroups, this sends no notification, so a list that is already attached sees the
     * new group only after a later notifyDataSetChanged.
     */
    public void addGroup(Group g) {
        groups.add(g);
    }

    public void clearGroups() {
        // Both notifications are sent: one asks attached views to refresh, the other marks the old
        // data as no longer valid.
        groups.clear();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }
}
