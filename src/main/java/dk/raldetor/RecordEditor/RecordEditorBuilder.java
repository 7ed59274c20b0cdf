package dk.raldetor.RecordEditor;

import android.content.Context;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.raldetor.RecordEditor.types.TableField;

/**
 * Builds an editor for one record: a ScrollView with a row per field, the field's name and an
 * input fitting its type. The row of field i is a LinearLayout with the id 2000 + i, and its input
 * is the row's second child.
 */
public class RecordEditorBuilder {

	private static final int TYPE_NUMBER = 1;
	private static final int TYPE_BOOLEAN = 6;

	private TableField[] _fields;
	private Context _cont;
	private int _fieldNameWidth = 100;
	private boolean _emptyAsNull = false;

	public RecordEditorBuilder(TableField[] fields, Context cont) {
		_fields = fields;
		_cont = cont;
	}

	public void setFieldNameWidth(int width) {
		_fieldNameWidth = width;
	}

	public void setTreatEmptyFieldsAsNull(boolean emptyAsNull) {
		_emptyAsNull = emptyAsNull;
	}

	public ScrollView getScrollView() {
		ScrollView sv = new ScrollView(_cont);
		LinearLayout rows = new LinearLayout(_cont);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < _fields.length; i++) {
			TableField field = _fields[i];
			LinearLayout row = new LinearLayout(_cont);
			row.setId(2000 + i);
			TextView name = new TextView(_cont);
			name.setText(field.getName());
			name.setWidth(_fieldNameWidth);
			row.addView(name);
			TextView input;
			if (field.getType() == TYPE_BOOLEAN) {
				input = new CheckBox(_cont);
				((CheckBox) input).setChecked("true".equals(field.getValue()));
			} else {
				input = new EditText(_cont);
				input.setText(field.getValue() == null ? "" : field.getValue());
				if (field.getType() == TYPE_NUMBER) {
					input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}
			}
			input.setEnabled(field.isUpdateable());
			row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			rows.addView(row);
		}
		sv.addView(rows);
		return sv;
	}

	/**
	 * Returns null when every input fits its type, else a message naming the first field that
	 * doesn't.
	 */
	public String checkInput(ScrollView sv) {
		for (int i = 0; i < _fields.length; i++) {
			String text = input(sv, i);
			if (_fields[i].getType() == TYPE_NUMBER && !(text.equals("") && _emptyAsNull)) {
				try {
					Integer.parseInt(text);
				} catch (NumberFormatException e) {
					return _fields[i].getName() + ": \"" + text + "\" is not a whole number";
				}
			}
		}
		return null;
	}

	/**
	 * The fields in the same order, with the values as typed.
	 */
	public TableField[] getEditedData(ScrollView sv) {
		TableField[] data = new TableField[_fields.length];
		for (int i = 0; i < _fields.length; i++) {
			String text = input(sv, i);
			data[i] = new TableField();
			data[i].setName(_fields[i].getName());
			data[i].setType(_fields[i].getType());
			data[i].setUpdateable(_fields[i].isUpdateable());
			data[i].setValue(text.equals("") && _emptyAsNull ? null : text);
		}
		return data;
	}

	private String input(ScrollView sv, int i) {
		TextView input = (TextView) ((LinearLayout) sv.findViewById(2000 + i)).getChildAt(1);
		if (input instanceof CheckBox) {
			return "" + ((CheckBox) input).isChecked();
		}
		return input.getText().toString();
	}
}
