/*
 * Plain holder for one question row's fields, filled from the server or from saved JSON.
 */
package rentator.noblegesture;

class QuestionForContext {
	public String localQuestionId = "";
	public String serverAutoQuestionId = "";
	public String serverGeneratedQuestionId = "";
	public String question = "";
	public String context = "";
	public String context_floor = "";
	public String context_floor_name = "";
	public String rating = "";
	public int timeout = 0;
	public String timestamp = "";
	
	public boolean messageRead = false;
	
	/**
	 * Identity is serverAutoQuestionId alone, so the adapter's contains checks treat same-id
	 * questions as duplicates.
	 */
	@Override
	public boolean equals(Object other){
		QuestionForContext inp = (QuestionForContext) other;
		return inp.serverAutoQuestionId.equals(this.serverAutoQuestionId);
	}
}
