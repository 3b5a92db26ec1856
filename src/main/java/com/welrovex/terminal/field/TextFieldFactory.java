package com.welrovex.terminal.field;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This factory allows to create a form with a list of fields predescribed by
 * the special description, taken from the "global" preferences if an edited
 * form is saved there, otherwise from a raw resource.<br>
 * Fields are produced one by one:<br>
 * 
 * 	<tr><p>TextFieldFactory factory = new TextFieldFactory(
 * 				"install_details", this);<br>
 * 		while (factory.hasNext()) layout.addView(factory.next(),
 *														mLayoutParams);</p></tr>
 */
public class TextFieldFactory implements Iterator<Field> {

	private Map<String, Field> createdFields;
	private List<String> descriptions;
	private int position;
	private boolean initialised;
	private Context context;
	
	/**
	 * Create full-fledged view with view-children from a raw resource.
	 * @param resourceName the name of a raw resource with description, also the
	 * preferences key of an edited description
	 * @param context the {@link Context} object that will own 
	 * all produced fields
	 */
	public TextFieldFactory(String resourceName, Context context) {
		this.context = context;
		createdFields = new HashMap<String, Field>();
		descriptions = new LinkedList<String>();
		// A description saved under the same key in the "global" preferences takes precedence over
		// the raw resource.
		String editedForm = context.getSharedPreferences(EMLSApp.PREFERENCES_GLOBAL, Activity.MODE_PRIVATE).getString(resourceName, null);
		if (editedForm == null) {
			Resources resources = context.getResources();
			InputStream stream = resources.openRawResource(resources.getIdentifier(resourceName, "raw", context.getPackageName()));
			
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines starting with "#" are comments and are skipped, in both the resource
					// and the saved form.
					if (!line.startsWith("#"))
						descriptions.add(line);
				}
			} catch (IOException e) {
				// On a read error, initialised stays false, so hasNext reports nothing and the
				// factory produces no fields at all.
				return;
			}
		} else {
			String[] rows = editedForm.split("\n");
			for (String row : rows) if (!row.startsWith("#")) descriptions.add(row);
		}
		initialised = true;
	}
	
	public Field getCreated(String name) {
		return createdFields.get(name);
	}

	@Override
	public boolean hasNext() {
		return initialised && position < descriptions.size();
	}

	/**
	 * Parses a "series of fields", thus the fields description means a 
	 * sequence split by three or more whitespaces. Variations of description
	 * itself are determined only for the first element - the field type.<br>
	 * For example:<br>
	 * <ul><li>selector - for FieldSelector</li><li>c_selector - for FieldClusteredSelector</li>
	 * <li>text - for FieldEditText</li><li>check - for FieldCheckbox</li>
	 * <li>divider and wrapper - for layout helpers</li></ul>
	 * @return a new Field instance
	 */
	@Override
	public Field next() {
		Field field = null;
		// Columns are separated by runs of three or more whitespace characters, so one or two
		// spaces may appear inside a label or value.
		String[] description = descriptions.get(position++).split("(\\s\\s)\\s+");
		try {
			for (int i = 0; i < description.length; i++) {
				// A lone "." in a column means null and ".." means the empty string, so
				// descriptions can express both without leaving a column blank.
				if (".".equals(description[i])) description[i] = null;
				else if ("..".equals(description[i])) description[i] = "";
			}
			if ("selector".equals(description[0])) {
				FieldSelector fieldSelector = new FieldSelector(context, 
						description[1], description[2], getDescriptorByName(description[3]), description[4]);
				// Column 5 equal to "1" marks the field as required; any other value leaves it
				// optional.
				if (description[5].equals("1")) fieldSelector.setNoEmpty();
				field = fieldSelector;
			}
			else if ("c_selector".equals(description[0])) {
				FieldClusteredSelector fieldSelector = new FieldClusteredSelector(context, description[1], description[2],
						null, description[4]);
				if (description[3] != null) {
					int listId = getResId(description[3]);
					loadClusteredList(listId, fieldSelector, description[3]);
				}
				if (description[5].equals("1")) fieldSelector.setNoEmpty();
				field = fieldSelector;
			}
			else if ("text".equals(description[0])) {
				FieldEditText field_ET = new FieldEditText(context, 
						description[1], description[2], description[7], description[3], 
						Integer.parseInt(description[5]), "1".equals(description[4]));
				if ("1".equals(description[6])) field_ET.setNumeric();
				else if ("2".equals(description[6])) field_ET.setPhone();
				else if ("3".equals(description[6])) field_ET.setMultiLine();
				field = field_ET;
			}
			else if ("check".equals(description[0])) {
				FieldCheckBox field_CB = new FieldCheckBox(context, description[1], description[2],
						"1".equals(description[3]), description[4].charAt(0));
				field = field_CB;
			}
			else if ("divider".equals(description[0])) {
				field = Field.getDividerLine(context);
			}
			else if ("wrapper".equals(description[0])) {
				field = Field.getEmptyWrapper(context);
			}
			else Easy.fail("Unknown field type: "+description[0]);
			// Divider and wrapper rows are also registered under description[1], so rows that
			// reuse a name replace the earlier entry in getCreated.
			createdFields.put(description[1], field);
		} catch (Exception e) {
			// Position was already advanced by next(), so position - 1 indexes the failing
			// description and position itself is its one-based count.
			Easy.logE("FieldTextFactory error. Line", position, "Description:\n", descriptions.get(position - 1));
			Easy.logE(e);
			// Any parsing failure, including too few columns or a non-numeric width, yields a stub
			// so the iteration keeps going instead of aborting the form.
			field = Field.getStub(context);
		}
		return field;
	}
	
	private FieldsDescriptor getDescriptorByName(String list) {
		if (list == null) return null;
		return new FieldsDescriptor(context.getResources().openRawResource(getResId(list)), "#", true);
	}
	
	private int getResId(String list) {
		return context.getResources().getIdentifier(list, "raw", context.getPackageName());
	}
	
	/**
	 * Uses {@link Clustered#addCluster(String, Map)} method of the {@link Clustered}
	 * object supplied as the argument. Logs if the saved list is loaded.
	 * @return true if the list is loaded from the cache and no further processing
	 * required.
	 */
	public static boolean loadClustersFromCache(Clustered clustered, String listName) {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> clusters = (Map<String, Map<String, String>>) Storage.getCache(listName);
		if (clusters != null) {
			for (Map.Entry<String, Map<String, String>> entry : clusters.entrySet()) {
				clustered.addCluster(entry.getKey(), entry.getValue());
			}
			Easy.logD("Список", listName, "загружен из кэша");
			return true;
		}
		return false;
	}
	
	private void loadClusteredList(final int rawId, final Clustered clustered, final String listName) {
		// When the cache hits, clusters are added synchronously and no thread is started.
		if (!loadClustersFromCache(clustered, listName))
		new Thread() {
			@Override
			public void run() {
				Easy.start();
				final Map<String, Map<String, String>> clusters = new HashMap<String, Map<String, String>>();
				try (BufferedReader clustersBreader = new BufferedReader(
						new InputStreamReader(context.getResources().openRawResource(rawId)))) {
					String line;
					while ((line = clustersBreader.readLine()) != null) {
						// Each line is "value#cluster#label"; entries keep file order per cluster
						// because LinkedHashMap is used.
						String[] splitted = line.split("#");
						if (splitted.length != 3) {
							Easy.logE("Ошибка чтения файла", listName, "Линия:", line);
							// a line without all three parts can't be stored
							if (splitted.length < 3) continue;
						}
						Map<String, String> cluster = clusters.get(splitted[1]);
						if (cluster == null) cluster = new LinkedHashMap<String, String>();
						cluster.put(splitted[2], splitted[0]);
						clusters.put(splitted[1], cluster);
					}
				} catch (IOException e) {
					Easy.logE(e);
				}
				Easy.finish("Загрузка списка кодов "+listName+": ");
				// The cache is filled before the UI update so later forms with the same list name
				// skip the file read.
				Storage.putCache(listName, clusters);
				((Activity) clustered.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Map.Entry<String, Map<String, String>> entry : clusters.entrySet())
							clustered.addCluster(entry.getKey(), entry.getValue());
						
					}
				});
			}
		}.start();
	}
	
	@Override
	public void remove() {}
}
