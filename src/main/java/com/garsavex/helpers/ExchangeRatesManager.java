package com.garsavex.helpers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.ExchangeRates;

import java.util.concurrent.Callable;

/**
 * Manages exchange rates.
 */
public class ExchangeRatesManager
{
	public static ExchangeRatesManager getInstance()
	{
		return ExchangeRatesManager.LazyHolder.INSTANCE;
	}

	/**
	 * Expects records like "USD:1.08" separated by ';'. Each one is stored as a rate from EUR.
	 * Empty segments, e.g. from a trailing ';', are skipped.
	 */
	public void parseAndStoreEuroExchangeRates(final String exchangeRatesFromEuroCSV) throws Exception
	{
		DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
		Dao<ExchangeRates, Void> dao = helper.getExchangeRatesDao();

		helper.doInTransactionIfSupported(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				//we're expecting a CSV that is to be split by ';' and then the records - by ':'
				for(String exchangeRateCSV : exchangeRatesFromEuroCSV.split(";"))
				{
					if(exchangeRateCSV.length() != 0)
					{
						String[] conversion = exchangeRateCSV.split(":");

						// Stops at the first record without exactly one ':' and fails the whole
						// import.
						if(conversion.length != 2)
						{
							TwLog.e(getClass(), "Importing exchange rates - inconsistent state: " + exchangeRatesFromEuroCSV + " specifically: " + exchangeRateCSV);

							//failed.
							throw new IllegalArgumentException("Malformed exchange rate record: " + exchangeRateCSV);
						}

						ExchangeRates exchangeRate = new ExchangeRates();

						exchangeRate.setCurrencyFrom("EUR");
						exchangeRate.setCurrencyTo(conversion[0]);

						// A non-numeric rate throws NumberFormatException out of call().
						exchangeRate.setExchangeRate(Float.parseFloat(conversion[1]));

						// The previous rate for this currency is replaced, not kept beside the new one.
						DeleteBuilder<ExchangeRates, Void> deleteBuilder = dao.deleteBuilder();
						deleteBuilder.where().eq("currency_from", new SelectArg("EUR")).and().eq("currency_to", new SelectArg(conversion[0]));
						deleteBuilder.delete();
						dao.create(exchangeRate);
					}
				}

				return null;
			}
		});
	}

	/**
	 * The instance is created on the first getInstance() call; class initialization makes this
	 * thread-safe.
	 */
	private static final class LazyHolder
	{
		private static final ExchangeRatesManager INSTANCE = new ExchangeRatesManager();
	}
}
