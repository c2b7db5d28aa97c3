// A small working replacement for the maker's framework class freemarker20.template.SimpleHash, which can't be had.
package freemarker20.template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateModelException;

/** A FreeMarker 2.3 SimpleHash (so a data model as it stands) that also gives its values back plain. */
public class SimpleHash extends freemarker.template.SimpleHash {
	private static final long serialVersionUID = 1L;

	public SimpleHash() {
		super(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34).build());
	}

	/** The value under key as text, null when absent. */
	public String getAsString(String key) {
		Object value = plain().get(key);
		return value == null ? null : value.toString();
	}

	/** A copy of the entries with plain values (as put, not wrapped as TemplateModels). */
	public HashMap<Object, Object> getAsHashmap() {
		return new HashMap<>(plain());
	}

	public Iterator<?> getKeyIterator() {
		return plain().keySet().iterator();
	}

	/** FreeMarker's toMap(), which unwraps the values that get() has wrapped in place. */
	private Map<?, ?> plain() {
		try {
			return toMap();
		} catch (TemplateModelException e) {
			throw new IllegalStateException(e);
		}
	}
}
