package dk.raldetor.RecordEditor.types;

/**
 * One field of a record: its name, its value as text (null when unset), its type (0 text, 1 whole
 * number, 6 true/false) and whether it may be changed.
 */
public class TableField {

	private String name;

	private String value;

	private int type;

	private boolean updateable = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}
}
