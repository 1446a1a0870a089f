package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.oracle.OraSQLManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads experiments from the RNAi database.
 */
public class ExperimentFactory {

	/**
	 * The experiments with the given IDs, in their order; IDs the database does not hold are left
	 * out.
	 */
	public List<Experiment> getExperiments(Connection conn, List<Integer> experimentIDs) throws SQLException {
		List<Experiment> experiments = new ArrayList<Experiment>();
		PreparedStatement ps = conn.prepareStatement("SELECT experiment_id, experiment_name FROM rnai_experiment WHERE experiment_id = ?");
		try {
			for (int experimentID : experimentIDs) {
				ps.setInt(1, experimentID);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) experiments.add(new Experiment(rs.getInt("experiment_id"), rs.getString("experiment_name")));
				rs.close();
			}
		} finally {
			OraSQLManager.closeResources(ps);
		}
		return experiments;
	}
}
