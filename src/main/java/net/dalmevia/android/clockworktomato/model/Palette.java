package net.dalmevia.android.clockworktomato.model;

/**
 * The colors that can be assigned to projects and contexts, each with a text color
 * and a text color for a selected row. The last value is excluded from random() and getColors().
 */
public enum Palette
{
	RED			(-2937041, -1534571, -5546402),
	DEEP_ORANGE	(-1684967, -2383988, -5869987),
	ORANGE		(-689152, -1855880, -6193572),
	AMBER		(-24576, -1853073, -6388390),
	LIME		(-5262293, -5196940, -7894438),
	LIGHT_GREEN	(-9920712, -6504580, -9468072),
	GREEN		(-13070788, -8008568, -10777506),
	TEAL		(-16746133, -8601673, -10975358),
	LIGHT_BLUE	(-16611119, -7817263, -10648938),
	BLUE		(-15108398, -7490599, -10652017),
	INDIGO		(-13615201, -7497767, -10327658),
	DEEP_PURPLE	(-11457112, -5992999, -9280874),
	PURPLE		(-8708190, -4026919, -7904618),
	PINK		(-4056997, -2519637, -6724743),
	BROWN		(-10665929, -4022895, -7902624),
	BLUE_GREY	(-12232092, -6378832, -9998477),
	UNUSED		(-10066330, -5921371, -9868694)
	;
	
    /**
     * color, tc and sc are ARGB ints for the label color, text color and selected-row text color.
     */
    Palette(int color, int tc, int sc)
    { this.color=color;textColor=tc;selectedTextColor=sc; }
    
    public int color;
    int textColor,selectedTextColor;
    
	/**
	 * length-1 excludes the last value. Math.random() is below 1, so the highest index is
	 * length-2.
	 */
	public static Palette random()
	{ return values()[(int)(Math.random()*(values().length-1))]; }
	
	public static Palette fromColor(int color)
	{
		for(Palette p:values())
		{ if ( p.color == color ) return p; }
		
		// Unknown colors fall back to RED.
		return RED;
	}
	
	public static int[] getColors()
	{ 
		final Palette[] values=values(); 
		// One shorter than values(), so the last value is left out.
		int[] colors = new int[values.length-1]; 
		for(int i=0;i<colors.length;++i)
		{ colors[i]=values[i].color; } 
		
		return colors; 
	}
}
