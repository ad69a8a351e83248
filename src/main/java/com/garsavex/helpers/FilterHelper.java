package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A helper class for implementing fragment/activity filters.
 */
public class FilterHelper
{
	private FilterHelper() {}

	/**
	 * @param filterable list of objects that implement the Filterable
	 * @param filter a filter string
	 * @param <T> a type of the object implementing Filterable
	 * @return objects from the original list that pass the filter or an empty list in all other cases.
	 */
	public static <T extends Filterable> List<T> filterList(List<T> filterable, String filter)
	{
		List<T> result;

		if(filterable == null || filterable.isEmpty())
		{
			// This is an immutable empty list, so callers must not add to it.
			result = Collections.emptyList();
		}
		else
		{
			String lowCaseFilter = null;
			if(filter != null)
			{
				lowCaseFilter = filter.trim().toLowerCase();
			}

			// A null or empty filter yields an empty list, not the whole input.
			if(filter == null || filter.isEmpty())
			{
				result = Collections.emptyList();
			}
			else
			{
				// Only the secondary string is matched against the transliterated filter. The
				// primary string is matched against the plain lower-case filter.
				String transliterated = StringUtils.transliterate(lowCaseFilter);

				result = new ArrayList<T>();
				// Result order is prefix matches in input order, then mid-string matches in
				// reverse input order, then secondary-string matches in input order. E.g. A as
				// prefix, B and C mid-string, and D secondary give A, C, B, D.
				List<T> secondaryResult = new ArrayList<T>();

				for(T currObject : filterable)
				{
					// Null elements are skipped.
					if(currObject != null)
					{
						String primaryFilterString = currObject.getFilterString();

						if(primaryFilterString != null)
						{
							int indexOf = primaryFilterString.toLowerCase().indexOf(lowCaseFilter);

							if(indexOf == 0)  //first character = most relevant
							{
								result.add(currObject);

								//move on to the next one!
								continue;
							}
							else if(indexOf != -1)  //contains
							{
								//place on the top of the secondary result as this object has the filter string somewhere in the middle
								secondaryResult.add(0, currObject);

								//move on to the next one!
								continue;
							}
						}

						String secondaryFilterString = currObject.getSecondaryFilterString();
						if(secondaryFilterString != null && secondaryFilterString.toLowerCase().contains(transliterated))
						{
							secondaryResult.add(currObject);
						}
					}
				}

				result.addAll(secondaryResult);
			}
		}

		return result;
	}

	/**
	 * The implementing object can be filtered.
	 */
	public interface Filterable
	{
		/**
		 * @return the first filterString (i.e. real name)
		 */
		String getFilterString();

		/**
		 * Used if the filter does not match the filterString
		 * @return the secondary filter string (i.e. transliterated name or lower case tags)
		 */
		String getSecondaryFilterString();
	}
}
