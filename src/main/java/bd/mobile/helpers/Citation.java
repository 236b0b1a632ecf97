/*
 * Builds citation strings for a term from a link derived from its path and, in the dated styles,
 * today's date written in the default locale.
 */
package bd.mobile.helpers;

import bd.mobile.db.Term;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Citation {
    public enum Format { HTML_LINK, APA, CMS, MLA}
    protected Term term;
    protected String cite;

    public Citation(Term term) {
        this.term = term;
        if (term != null) {
            this.cite = "http://www.sampleglossary.example/definition/"+this.term.getPath()+".html";
        }
    }

    public String format(Format format){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        String s = null;
        // Each named style begins with a space, so the result can be appended straight after
        // quoted text. A null term leaves the link null and makes HTML_LINK throw on getValue.
        switch(format){
            case HTML_LINK:
                s = " <a href=\"" + this.cite + "\">"+ term.getValue() + "</a>";
                break;
            case APA:
                s = " SampleGlossary.example. Retrieved "+ sdf.format(date) + ", from SampleGlossary.example website: " + this.cite;
                break;

            case CMS:
                s = " SampleGlossary.example. Sample Publisher, Inc. " + this.cite + " (accessed: " + sdf.format(date) + ").";
                break;

            case MLA:
                s = " SampleGlossary.example. Sample Publisher, Inc. " + sdf.format(date) + " <"+this.cite+">.";
                break;
            default:
                s = cite;
        }
        return s;
    }

    public String getSimpleShare(String value, String cite){
        return value + " " + cite;
    }

    public String getSimpleShareTerm() {
        return getSimpleShare( this.term.getValue(), this.cite);
    }
}
