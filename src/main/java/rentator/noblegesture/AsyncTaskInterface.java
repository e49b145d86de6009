/*
 * Callbacks that receive a server response string, optionally with its question.
 */
package rentator.noblegesture;

public interface AsyncTaskInterface
{	
	public void postExecuteQuery(String responseString);
	public void postExecuteQueryAnswers(String responseString, QuestionForContext question);
}
