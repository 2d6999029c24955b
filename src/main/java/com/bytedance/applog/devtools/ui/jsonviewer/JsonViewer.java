/*
 * Shows a JSON object or array as a scrolling list of colored, foldable text rows, and in event
 * mode attaches validation tips to rows. setJson and setEventJson walk the tree recursively
 * through addItem and collectChildren into one flat list of JsonItem rows in document order. Each
 * non-empty container row is followed by its children and then a closing-bracket row at the same
 * depth. JsonAdapter derives visibleItems from that list in rebuildVisibleItems by skipping rows
 * inside collapsed containers, so every change to collapsed flags has to be followed by that
 * rebuild.
 */
package com.bytedance.applog.devtools.ui.jsonviewer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.AppLogRegistry;
import core.EventReporter;
import core.EventValidator;
import com.bytedance.applog.devtools.R;
import util.TipPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonViewer extends RecyclerView {

    /**
     * Flattened rows from the last setJson or setEventJson call. It is null until one of them
     * runs, which collapseAll and expandAll check for.
     */
    public List<JsonItem> items;
    public boolean allCollapsed = false;
    public final JsonAdapter adapter;

    @ColorInt
    public int stringColor;
    @ColorInt
    public int numberColor;
    @ColorInt
    public int booleanColor;
    @ColorInt
    public int nullColor;

    /**
     * The object or array last passed in, assigned only after its rows are built.
     */
    public Object originJson;

    /**
     * Static, so shared by every JsonViewer: each new instance resets both to 12 dp in init, and
     * setStartPadding changes it for all instances.
     */
    public static int startPadding;
    public static int indentWidth;

    /** 是否以事件校验模式运行 **/
    public boolean eventMode = false;
    /** 当前事件类型，仅在事件校验模式下有效 **/
    public String eventType = null;
    /** 定义事件名所在字段的可能取值 **/
    public final List<String> eventKeys = Arrays.asList("event", "log_type");


    public JsonViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.adapter = new JsonAdapter();

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        boolean enabled = true;
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.JsonViewer,
                    0,
                    0
            );
            Resources r = getResources();
            try {
                // Each color falls back to a color resource from the library when the layout does
                // not set it.
                stringColor = typedArray.getColor(R.styleable.JsonViewer_string_color, r.getColor(R.color.json_string));
                numberColor = typedArray.getColor(R.styleable.JsonViewer_number_color, r.getColor(R.color.json_number));
                booleanColor = typedArray.getColor(R.styleable.JsonViewer_boolean_color, r.getColor(R.color.json_boolean));
                nullColor = typedArray.getColor(R.styleable.JsonViewer_null_color, r.getColor(R.color.json_null));
                enabled = typedArray.getBoolean(R.styleable.JsonViewer_android_nestedScrollingEnabled, true);
            } finally {
                typedArray.recycle();
            }
        }
        final boolean enableScrolling = enabled;
        // canScrollVertically() is overridden to return the nestedScrollingEnabled attribute. It is
        // true when the attribute is absent or attrs is null.
        LayoutManager lm = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return enableScrolling;
            }
        };

        setLayoutManager(lm);
        setAdapter(adapter);
        // 12 dp in pixels (36 px at density 3.0), used both as start padding and as the indent
        // step per depth.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        startPadding = padding;
        indentWidth = padding;
        // The layout editor preview shows an empty object, which renders as the single row {}.
        if (isInEditMode()) {
            showPlaceholder();
        }
    }

    private void showPlaceholder() {
        try {
            setJson(new JSONObject("{}"));
        } catch (Throwable e) {
            // Ignored
        }
    }

    public static int getStartPadding() {
        return startPadding;
    }

    /**
     * Appends the row for one value and, for a non-empty object or array, every row beneath it
     * plus a closing row. depth is 1 for the root and grows by one per level. rootKey is the key
     * of the enclosing container, which the params check reads.
     */
    private void addItem(List<JsonItem> collector, @Nullable String rootKey, @Nullable String key, Object value, boolean hasNext, int depth) {
        int childCount = 0;
        if (value instanceof JSONObject) {
            childCount = ((JSONObject) value).length();
        } else if (value instanceof JSONArray) {
            childCount = ((JSONArray) value).length();
        }
        String tip = "";

        // Validation runs only in event mode with a non-empty locale.
        String locale = AppLogRegistry.instance.getLocale();
        // 事件校验逻辑
        if(eventMode && !TextUtils.isEmpty(locale)) {
            // 定义事件名所在字段
            if (depth == 2 && eventType == null && eventKeys.contains(key)) {
                // Depth 2 rows are the root's own keys. The first string value under event or
                // log_type becomes eventType, and after that eventType stays fixed because it is
                // no longer null.
                if(value instanceof String) {
                    eventType = value.toString();
                    tip = EventValidator.instance.get(locale).checkEvent(eventType);
                }
            } if(depth == 3 && !TextUtils.isEmpty(eventType) && "params".equals(rootKey)) {
                if(key != null) {
                    tip = EventValidator.instance.get(locale).checkParam(eventType, key, value);
                }
            }
        }

        // Empty containers are not foldable: they get no children or closing row, and buildLine
        // writes them as {} or [] on one line.
        boolean foldable = childCount > 0;

        // The root has no indent. With a 36 px step, a depth 3 row is indented 72 px.
        int rowIndent = indentWidth * (depth - 1);
        //noinspection ConstantConditions
        JsonItem jsonItem = createItem(key, value, hasNext, foldable, tip, rowIndent);
        jsonItem.depth = depth;
        jsonItem.childCount = childCount;
        collector.add(jsonItem);
        if (foldable) {
            List<JsonItem> children = collectChildren(key, value, depth);
            collector.addAll(children);
            // The closing row shares the opener's depth and carries isClosing, which is how
            // rebuildVisibleItems finds the end of a collapsed container.
            JsonItem closingBracket = new JsonItem(buildClosingBracket(value, hasNext), rowIndent);
            closingBracket.depth = depth;
            closingBracket.isClosing = true;
            collector.add(closingBracket);
        }
    }

    /**
     * Returns } or ] plus a comma when a sibling follows, or null for a non-container. Both
     * callers reach it only with containers.
     */
    private SpannableStringBuilder buildClosingBracket(Object value, boolean hasNext) {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        if (value instanceof JSONObject) {
            sp.append("}");
            if (hasNext) {
                sp.append(",");
            }
        } else if (value instanceof JSONArray) {
            sp.append("]");
            if (hasNext) {
                sp.append(",");
            }
        } else {
            return null;
        }
        return sp;
    }

    /**
     * The item's foldable flag is set true on every row built here; the adapter pairs it with
     * childCount > 0 before folding.
     */
    private JsonItem createItem(String key, Object value, boolean hasNext, boolean foldable, String tip, int rowIndent) {
        JsonItem item = new JsonItem(buildLine(key, value, hasNext, foldable));
        item.indent = rowIndent;
        item.tip = tip;
        item.foldable = true;
        return item;
    }

    /**
     * Builds a row's text: the quoted key if any, then an opening bracket for a non-empty
     * container, a colored scalar, or both brackets for an empty container. Example: key id, value
     * 5, hasNext true gives "id": 5, with 5 in numberColor.
     */
    private SpannableStringBuilder buildLine(String key, Object value, boolean hasNext, boolean foldable) {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(key)) {
            sp.append("\"");
            sp.append(key);
            sp.append("\"");
            sp.append(": ");
        }
        if (value instanceof JSONArray) {
            sp.append("[");
            //noinspection ConstantConditions
            if (foldable) {
                return sp;
            }
        } else if (value instanceof JSONObject) {
            sp.append("{");
            //noinspection ConstantConditions
            if (foldable) {
                return sp;
            }
        } else if(value != null) {
            String text;
            Object span;
            if (value instanceof String) {
                text = "\"" + value + "\"";
                span = new ForegroundColorSpan(stringColor);
            } else if (value instanceof Integer || value instanceof Float || value instanceof Double || value instanceof Long) {
                // Only Integer, Float, Double and Long get numberColor. Any other object except
                // JSONObject.NULL becomes plain text with no span.
                text = value.toString();
                span = new ForegroundColorSpan(numberColor);
            } else if (value instanceof Boolean) {
                text = value.toString();
                span = new ForegroundColorSpan(booleanColor);
            } else if (value != JSONObject.NULL) {
                text = value.toString();
                span = null;
            } else {
                text = value.toString();
                span = new ForegroundColorSpan(nullColor);
            }
            if (span != null) {
                sp.append(text, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sp.append(text);
            }
            if (hasNext) {
                sp.append(",");
            }
            // First line margin 0 and later lines indentWidth, so a long scalar's wrapped lines
            // are indented.
            sp.setSpan(new LeadingMarginSpan.Standard(0, indentWidth), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sp;
        } else {
            return sp;
        }
        // Reached only by an empty container, closed on the same line, e.g. "tags": [], when a
        // sibling follows.
        sp.append(buildClosingBracket(value, hasNext));
        return sp;
    }

    /**
     * value's own key becomes each child's rootKey. Array elements get an empty key, so no key is
     * printed for them.
     */
    private List<JsonItem> collectChildren(@Nullable String rootKey, Object value, int depth) {
        List<JsonItem> items = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    final Object childValue = jsonObject.get(key);
                    // keys.hasNext() is read after next(), so it tells whether another key follows
                    // and whether this row needs a trailing comma.
                    addItem(items, rootKey, key, childValue, keys.hasNext(), depth + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final Object childValue = jsonArray.get(i);
                    addItem(items, rootKey, "", childValue, i + 1 < jsonArray.length(), depth + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    public boolean isAllCollapsed() {
        return allCollapsed;
    }

    public Object getOriginJson() {
        return originJson;
    }

    /**
     * Unlike setJson, this sets eventMode, and no method of this class sets it back to false, so
     * later setJson calls still validate.
     */
    public void setEventJson(JSONObject json) {
        eventMode = true;
        // The event name is looked up again in each new event; its rows start expanded.
        eventType = null;
        allCollapsed = false;
        items = new ArrayList<>();
        addItem(items, null, null, json, false, 1);
        adapter.items = items;
        adapter.rebuildVisibleItems();
        this.originJson = json;
    }

    public void setJson(Object json) {
        // Anything else, null included, is rejected before any state changes.
        if (!(json instanceof JSONArray) && !(json instanceof JSONObject)) {
            throw new RuntimeException("JsonViewer: JSON must be a instance of org.json.JSONArray or org.json.JSONObject");
        }
        // New rows start expanded.
        allCollapsed = false;
        items = new ArrayList<>();
        addItem(items, null, null, json, false, 1);
        adapter.items = items;
        adapter.rebuildVisibleItems();
        this.originJson = json;
    }

    /**
     * While loading, the adapter reports one row of view type 1; the JSON rows are kept, not
     * discarded.
     */
    public void setLoading(boolean loading) {
        adapter.loading = loading;
        adapter.notifyDataSetChanged();
    }

    public void setStartPadding(int startPadding) {
        JsonViewer.startPadding = startPadding;
    }

    public void setWrapHeight(boolean wrap) {
        setHasFixedSize(wrap);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Collapses only depth 2 rows, the root's direct children, leaving the root open. Closing rows
     * at depth 2 are flagged too but have no effect, since they are not foldable.
     */
    public synchronized void collapseAll() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JsonItem item = items.get(i);
            if (item.depth == 2) {
                item.collapsed = true;
            }
        }
        allCollapsed = true;
        adapter.items = items;
        adapter.rebuildVisibleItems();
    }

    /**
     * Reopens only depth 2 rows; deeper rows collapsed by clicking stay collapsed.
     */
    public synchronized void expandAll() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JsonItem item = items.get(i);
            if (item.depth == 2) {
                item.collapsed = false;
            }
        }
        allCollapsed = false;
        adapter.items = items;
        adapter.rebuildVisibleItems();
    }

    /**
     * RecyclerView positions index visibleItems, the subset of items left after hiding the
     * contents of collapsed containers.
     */
    public static class JsonAdapter extends Adapter<ViewHolder> {

        public List<JsonItem> items = new ArrayList<>();
        public final List<JsonItem> visibleItems = new ArrayList<>();
        public boolean loading = false;

        @Override
        public int getItemCount() {
            return loading ? 1 : visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return loading ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (holder instanceof LoadingViewHolder)
                return;
            LineViewHolder lineHolder = (LineViewHolder) holder;
            final JsonItem item = visibleItems.get(position);
            // Holders are recycled, so text, background and padding are reset before this row's
            // values are applied.
            lineHolder.textView.setText("");
            lineHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            lineHolder.itemView.setPadding(0,0,0,0);
            // A collapsed container shows its opener plus a summary: "user": { with three children
            // becomes "user": { ... }(3).
            if (item.foldable && item.collapsed && item.childCount > 0) {
                String s = item.text.toString();
                if (s.endsWith("[")) {
                    s += " ... ](" + item.childCount + ")";
                } else if (s.endsWith("{")) {
                    s += " ... }(" + item.childCount + ")";
                }
                lineHolder.textView.setText(new SpannableStringBuilder(s));
            } else {
                lineHolder.textView.setText(item.text);
            }

            // Left padding is the row's depth indent plus the shared start padding.
            lineHolder.textView.setPadding(item.indent + getStartPadding(), 0, 0, 0);
            boolean showTip = !TextUtils.isEmpty(item.tip);
            lineHolder.tipIcon.setVisibility(showTip ? VISIBLE : GONE);
            if (showTip) {
                lineHolder.itemView.setPadding(0, lineHolder.tipPadding, 0, lineHolder.tipPadding);
                lineHolder.itemView.setBackgroundColor(LineViewHolder.tipBackgroundColor);
            }
            // A new listener is set on each bind and captures this row's item.
            lineHolder.rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.tip)) {
                        // A tip is read as a type character at index 0 and a message from index 2
                        // on, so it needs at least two characters. The popup shows the message,
                        // and the report sends the type as tip_type.
                        TipPopup.show(lineHolder.itemView, item.tip.substring(2));
                        JSONObject props = new JSONObject();
                        try {
                            props.put("tip_type", item.tip.substring(0, 1));
                        } catch (Throwable e) {
                            // ignore
                        }
                        EventReporter.instance.report("devtools_validator_tip_show", props);
                    }
                    // Only the flag flips; the visible list is then rebuilt from the full list.
                    if (item.foldable && item.childCount > 0) {
                        item.collapsed = !item.collapsed;
                        rebuildVisibleItems();
                    }
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is the loading row, 0 a line row. A loading holder binds nothing.
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_json_line, parent, false);
            return new LineViewHolder(v);
        }

        /**
         * collapsedDepth is the depth at which rows are hidden, or negative when none are. After a
         * collapsed row at depth d it is d+1, so descendants are skipped. At the first shallower
         * row it drops to d, and if that row is the closing bracket at depth d, it is hidden too
         * and the state clears. E.g. collapsed "a": { at depth 2 sets 3, its depth 3 child is
         * skipped, and its }, row brings it to 2 and is dropped.
         */
        public final void rebuildVisibleItems() {
            visibleItems.clear();
            int collapsedDepth = -1;
            for (JsonItem item : items) {
                if (collapsedDepth >= 0 && item.depth >= collapsedDepth) {
                    continue;
                }
                // Decremented for every row not skipped; an already negative value just goes
                // further below zero and stays inactive.
                collapsedDepth--;
                if (collapsedDepth >= 0 && item.depth == collapsedDepth && item.isClosing) {
                    collapsedDepth = -1;
                    continue;
                }
                boolean shouldHide = item.collapsed && item.foldable;
                // A collapsed leaf also sets collapsedDepth, but the row after it is never deeper
                // and is never a closing row at its depth, so it hides nothing.
                collapsedDepth = shouldHide ? item.depth + 1 : -1;
                visibleItems.add(item);
            }
            // Every rebuild redraws the whole list.
            notifyDataSetChanged();
        }
    }

    public static class LoadingViewHolder extends ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class LineViewHolder extends ViewHolder {
        public static final int tipBackgroundColor = Color.parseColor("#FFFAE8");
        public final TextView textView;
        public final ImageView tipIcon;
        public final View rootView;
        /**
         * 8 dp in pixels, added above and below rows with a tip.
         */
        public final int tipPadding;

        public LineViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            tipPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, itemView.getContext().getResources().getDisplayMetrics());
            textView = itemView.findViewById(R.id.line_text);
            tipIcon = itemView.findViewById(R.id.tip_icon);
        }
    }

    /**
     * A container's opener and closing rows share a depth. childCount is the container's number of
     * direct children, shown in the collapsed summary.
     */
    public static class JsonItem {

        public int indent = 0;
        public SpannableStringBuilder text;
        public boolean foldable = false;
        public boolean isClosing = false;
        public boolean collapsed = false;
        public int childCount = 0;
        public int depth = 1;
        /**
         * Validation message, empty or null when there is none; closing rows never set it.
         */
        public String tip;

        public JsonItem(SpannableStringBuilder sp) {
            this.text = sp;
        }

        public JsonItem(SpannableStringBuilder sp, int indent) {
            this.text = sp;
            this.indent = indent;
        }
    }
}
