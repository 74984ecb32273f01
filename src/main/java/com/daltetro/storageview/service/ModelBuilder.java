package com.daltetro.storageview.service;

import com.daltetro.storageview.Logger;
import com.daltetro.storageview.engine.Summarizer;
import com.daltetro.storageview.factbase.FactBase;
import com.daltetro.storageview.vc.AuthException;
import com.daltetro.storageview.vc.VcConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class ModelBuilder {
	private String dataDir;

	/**
	 * Constructor
	 * 
	 * @param dataDir data dir to store temporary data
	 */
	public ModelBuilder(String dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * Build StorageViewData model from configuration data using all
	 * components of plugin
	 * 
	 * @param config
	 *            configuration
	 * @return StorageViewData model
	 * @throws AuthException
	 *             exception if something went wrong with VC authentication
	 * @throws Exception
	 *             exception if something went wrong with data collection
	 */
	public StorageViewData build(Configuration config) throws AuthException, Exception {
		// Inventory is discovered first because performance collection takes it as input.
		FactBase inventory = new FactBase();
		FactBase performance = new FactBase();

		VcConnector vcConnector = new VcConnector();
		vcConnector.discoverFactBaseEx(config.getUrladress(), config.getUsername(), config.getPassword(), inventory);
		vcConnector.collectDataEx(config.getUrladress(), config.getUsername(), config.getPassword(), performance,
				inventory);
		// The dumps and the vc.fb and data.fb files are written only in extended mode; a write
		// failure is logged and the model is still built.
		if (Logger.isExtendedMode()) {
			Logger.debug("\n---------- Inventory data dump -----------");
			inventory.prettyPrint(System.out);
			Logger.debug("\n---------- Performance data dump -----------");
			performance.prettyPrint(System.out);
			Logger.debug("");
			try {
				// Each run overwrites the files from the previous one in dataDir.
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(dataDir + File.separator + "vc.fb"));
				objectOutputStream.writeObject(inventory);
				objectOutputStream.close();

				objectOutputStream = new ObjectOutputStream(
						new FileOutputStream(dataDir + File.separator + "data.fb"));
				objectOutputStream.writeObject(performance);
				objectOutputStream.close();
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		return new Summarizer(inventory, performance).buildModel(config.getUrladress(), config.getUsername());
	}

	/**
	 * Build StorageViewData model for error state
	 * 
	 * @param config
	 *            configuration
	 * @param errormessage
	 *            error message
	 * @return StorageViewData model
	 */
	public StorageViewData buildError(Configuration config, String errormessage) {
		// Carries no collected data, only state, message, time and the connection identity.
		StorageViewData model = new StorageViewData();
		model.setState("error");
		model.setError(errormessage);
		// Milliseconds since the epoch, UTC.
		model.setUtcTimestamp((new Date()).getTime());
		model.setEsx(config.getUrladress());
		model.setLoginName(config.getUsername());
		return model;
	}

	/**
	 * Build StorageViewData model for collection state
	 * 
	 * @param config
	 *            configuration
	 * @return StorageViewData model
	 */
	public StorageViewData buildCollectingModel(Configuration config) {
		StorageViewData model = new StorageViewData();
		model.setState("collecting");
		model.setUtcTimestamp((new Date()).getTime());
		model.setEsx(config.getUrladress());
		model.setLoginName(config.getUsername());
		return model;
	}

}
