/*
 * Reads a raw CSV text resource of translation contributors, turns each three-field line into a
 * language and name pair, and shows the pairs as rows of a vertical RecyclerView. onCreate fills
 * the contributors list once and then hands it to the adapter, which reads from that same list to
 * count and bind rows. Rows alternate between two near-white backgrounds by position.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.CsvLogs;
import net.dalmevia.android.clockworktomato.backup.FileUtils;

/*
 * RecyclerView list of Contributors for Translations.
 *  
 * Draw as normal list with rows alternating background color.
 * filled from a CSV text file.
 */
public class ExternalContributorsActivity extends Activity {
	RecyclerView recyclerView;
	List<Contributor> contributors;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_contributors);
        
        contributors = new ArrayList<Contributor>();
        /* 
         * read the contributors file and build String[] 
         */
        String csvFileData = FileUtils.readRawTextFile(this);
        String line;
        // Holds the language of the previous accepted line, so consecutive rows with the same
        // language (ignoring case) show an empty language cell and the names group under the first
        // row of that language.
        String lastLang = "";
        if (csvFileData != null) {		// chk no NPE
        	// Splitting on runs of CR/LF drops blank lines between records, but a leading newline
        	// still yields an empty first element, which the length check below skips.
        	String[] lines = csvFileData.split("[\\r\\n]+");

        	for ( int i=0, nb=lines.length; i<nb; i++ ) {
        		line = lines[i];
        		if (line.length() > 0) {
        			String fields[] = CsvLogs.parseCsvLine(line);	// lang,contributor,ref where contributor=pseudo(realname)
        			// Lines with any other field count are skipped without notice.
        			if (fields.length == 3) {
        				// The pattern matches from the last "(" to the end of the line, so
        				// "nick(Real Name)" splits to ["nick"]; with no "(" the whole field comes
        				// back as one element, and a field starting with "(" gives an empty array,
        				// so the full field is kept instead.
        				String[] userParts = fields[1].split("(\\([^(]*)$");
        				contributors.add(new Contributor(fields[0].equalsIgnoreCase(lastLang)?"":fields[0], userParts.length != 0 ? userParts[0] : fields[1]));
        				lastLang = fields[0];
        			}
        		}
        	}
        }
        // recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Create an adapter and supply the data to be displayed.
        ContributorAdapter adapter = new ContributorAdapter(this, contributors);
        // Connect the adapter with the RecyclerView.
        recyclerView.setAdapter(adapter);
        // Give the RecyclerView a default layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
	}	
	
	/**
	 * Basic data binding helper class
	 */
	private static final class Contributor {
		String language;
		String user;
		
		Contributor(String l, String u) {
			language = l;
			user = u;
		}
	}
	
	private static final class ContributorAdapter extends RecyclerView.Adapter<ContributorViewHolder> {
		/**
		 * Holds the activity's list itself rather than a copy, so the item count and bound text
		 * follow that list.
		 */
		List<Contributor> contributors;
		final LayoutInflater inflater;
		
		ContributorAdapter(Context context, List<Contributor> contributors) {
			this.contributors = contributors;
			inflater = LayoutInflater.from(context);
		}

		@Override
	    public final int getItemCount () {
			return contributors.size();
		}
		
	    @Override
	    public final ContributorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View v = inflater.inflate(R.layout.rv_item_external_contributor, parent, false);
	        return new ContributorViewHolder(v);
	    }
	    
	    @Override
	    public final void onBindViewHolder(ContributorViewHolder holder, int pos) {
	        // Even positions get 0xFFFEFEFE and odd ones 0xFFFAFAFA, e.g. positions 0, 1, 2 give
	        // light, darker, light.
	        holder.lineLayout.setBackgroundColor( ((pos % 2)==0)? 0xFFFEFEFE : 0xFFFAFAFA );
	        holder.languageText.setText(contributors.get(pos).language);
	        holder.userText.setText(contributors.get(pos).user);
	    }
	}	
	
	private static final class ContributorViewHolder extends RecyclerView.ViewHolder {
		View lineLayout;
		TextView languageText;
		TextView userText;
		
		public ContributorViewHolder(View itemView) {
			super(itemView);
			lineLayout = itemView.findViewById(R.id.item_line_layout);
            languageText = (TextView) itemView.findViewById(R.id.tv_external_contrib_language);
            userText = (TextView) itemView.findViewById(R.id.tv_external_contrib_user);
		}		
	}
}
