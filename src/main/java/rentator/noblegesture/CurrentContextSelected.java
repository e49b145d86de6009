/*
 * Static, app-wide holder of a selected place context, with the same fields as CurrentContext.
 */
package rentator.noblegesture;

public class CurrentContextSelected
{
	public static String context_reference = "";
	public static String context_id = "";
	public static String context_name = "";
	public static String context_address = "";
	public static String latitude = "";
	public static String longitude = "";
	
	public static String floor = "";
	public static String floor_name = "";
	
	
	/**
	 * Resets every field to an empty string, clearing the selection.
	 */
	public static void init()
	{
		context_reference = "";
		context_id = "";
		context_name = "";
		 context_address = "";
		 latitude = "";
		 longitude = "";
		 
		 floor = "";
		 floor_name = "";
	}
}
