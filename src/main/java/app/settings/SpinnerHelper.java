package app.settings;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

public class SpinnerHelper {
    public static String[] getItems(Spinner spinner) {
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter == null)
            return null;
        int count = adapter.getCount();
        String[] items = new String[count];
        for (int i = 0; i < count; ++i)
            items[i] = (String) adapter.getItem(i);
        return items;
    }

    public static String getItemAt(Spinner spinner, int position) {
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter == null)
            return null;
        return (String) adapter.getItem(position);
    }

    public static void selectItem(Spinner spinner, String item) {
        if (item == null)
            return;
        String selected = getSelectedString(spinner);
        if ((selected != null) && (item.equals(selected)))
            return;
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter == null)
            return;
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            if (!item.equals(adapter.getItem(i)))
                continue;
            spinner.setSelection(i);
        }
    }

    public static void setItems(Context context, Spinner spinner, String[] items) {
        if (items == null)
            return;
        String[] currentItems = getItems(spinner);
        if ((currentItems != null) && (Arrays.equals(items, currentItems)))
            return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static String getSelectedString(Spinner spinner) {
        return ((String) spinner.getSelectedItem());
    }
}
