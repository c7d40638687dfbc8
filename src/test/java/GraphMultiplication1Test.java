/*
 * Tests GraphMultiplication1 as a Hadoop tool. One test writes a small weighted graph and its
 * transpose, runs the whole job, and compares the sorted union of all output part files with the
 * expected distances. The other test zeroes the class's static node count through reflection
 * before each task is configured, so the results must depend on the count read from the JobConf.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphMultiplication1Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// edges 1->2 (4), 1->3 (7), 2->3 (1), 3->4 (2), 4->1 (3)
	@Test
	public void computesShortestDistancesOverAtMostTwoEdges() throws Exception
	{
		File in = tmp.newFolder("in");
		// Each graph line is a node, a tab, and space-separated target:weight pairs; each
		// transpose line is tagged T and lists the same edges reversed, such as 1->3 (7) becoming
		// 3's entry 1:7.
		Files.write(new File(in, "graph").toPath(), "1\t2:4 3:7\n2\t3:1\n3\t4:2\n4\t1:3\n".getBytes());
		Files.write(new File(in, "transpose").toPath(), "1\tT 4:3\n2\tT 1:4\n3\tT 1:7 2:1\n4\tT 3:2\n".getBytes());
		File out = new File(tmp.getRoot(), "out");

		int res = ToolRunner.run(new Configuration(), new GraphMultiplication1(),
				new String[] { in.getPath(), out.getPath(), "4", "1", "2" });

		// A TreeSet sorts and deduplicates the lines, so neither the number of part files nor
		// their order affects the comparison.
		TreeSet<String> lines = new TreeSet<String>();
		for (File part : out.listFiles((dir, name) -> name.startsWith("part-")))
			lines.addAll(Files.readAllLines(part.toPath()));
		assertEquals(0, res);
		// 1->3 goes through 2 (5 < 7); 1->4, 3->1, 4->2 and 4->3 only through two edges;
		// 2->1 and 3->2 need three edges, so they have no line
		assertEquals(new TreeSet<String>(Arrays.asList(
				"1\t1:0", "1\t2:4", "1\t3:5", "1\t4:9",
				"2\t2:0", "2\t3:1", "2\t4:3",
				"3\t1:5", "3\t3:0", "3\t4:2",
				"4\t1:3", "4\t2:7", "4\t3:10", "4\t4:0")), lines);
	}

	// on a cluster each task runs in its own JVM, where the driver never set the node count
	@Test
	public void tasksTakeTheNodeCountFromTheJobConf() throws Exception
	{
		Field nodes = GraphMultiplication1.class.getDeclaredField("nodes");
		nodes.setAccessible(true);
		JobConf job = new JobConf();
		job.setInt(GraphMultiplication1.NODES_KEY, 2);
		List<String> out = new ArrayList<String>();
		OutputCollector<Text, Text> collector = (k, v) -> out.add(k + "\t" + v);

		// Zeroing the field before each configure call mimics a fresh task JVM where the driver
		// never ran.
		nodes.setInt(null, 0);
		GraphMultiplication1.MapClass map = new GraphMultiplication1.MapClass();
		map.configure(job);
		map.map(new LongWritable(0), new Text("2\tT 1:4"), collector, Reporter.NULL);
		nodes.setInt(null, 0);
		GraphMultiplication1.Reduce reduce = new GraphMultiplication1.Reduce();
		reduce.configure(job);
		reduce.reduce(new Text("1"), Arrays.asList(new Text("2:4"), new Text("2\tT 1:4")).iterator(), collector, Reporter.NULL);

		// The mapper emits the transpose row once under each key 1 and 2, and the reducer for key
		// 1 then outputs only 2:4.
		assertEquals(Arrays.asList("1\t2\tT 1:4", "2\t2\tT 1:4", "1\t2:4"), out);
	}
}
