/*
 * Holds one answer given within a place context, with its server id, text, floor, rating and
 * timeout.
 */
package rentator.noblegesture;

class AnswersForContext
{
	public String serverAutoAnswerId = "";
	public String serverAutoQuestionId = "";
	public String answer = "";
	public String context = "";
	public String context_floor = "";
	public String context_floor_name = "";
	public String rating = "";
	public int timeout = 0;
	public String timestamp = "";
	public boolean thanksSentReceived = false;
	
	/**
	 * Two answers are equal when their serverAutoAnswerId strings match; every other field is
	 * ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		AnswersForContext inp = (AnswersForContext) obj;
		return inp.serverAutoAnswerId.equals(this.serverAutoAnswerId);
	}
}
