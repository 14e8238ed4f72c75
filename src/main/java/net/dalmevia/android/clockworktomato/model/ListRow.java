package net.dalmevia.android.clockworktomato.model;

/**
 * A row of a list: either a wrapper of a checkable item (kind 0) or a task (kind 1).
 */
public abstract class ListRow
{
	/**
	 * 0 is a wrapper row and 1 is a task row; see isWrapper and isTask.
	 */
	public int kind;
	
	public int start,end;
	public int color;
	
	public final boolean isWrapper() { return kind==0; }
	public final boolean isTask() { return kind==1; }
	/**
	 * Returns whatever was passed as color. For WrapperRow that is the wrapped item's color,
	 * read once at construction.
	 */
	public final int getColor() { return color; }
	
	public ListRow(int rowkind,int color){kind=rowkind;this.color=color;}
	
	/*	A kind 0 list row wraps a checkable item */
	public final static class WrapperRow extends ListRow implements Checkable
	{
		public Checkable wrapped;
		
		/**
		 * Later palette changes on the wrapped item do not update this row's color.
		 */
		public WrapperRow(Checkable item){super(0,item.getColor());wrapped=item; }

		@Override
		public final void setChecked(boolean yes) { wrapped.setChecked(yes); }

		@Override
		public final String getText() { return wrapped.getText(); }

		@Override
		public final boolean isChecked() { return wrapped.isChecked(); }
	}
	
	/*	A kind 1 list row contains one task */
	public final static class TaskRow extends ListRow
	{
		public boolean expanded=false;
		public TaskItem task;
		
		public TaskRow(TaskItem item,int color){super(1,color);task=item; }
	}
}
