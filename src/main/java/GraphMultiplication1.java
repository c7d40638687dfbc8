import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GraphMultiplication1 extends Configured implements Tool {

	private static int nodes = 0;
	static final String NODES_KEY = "graphmultiplication.nodes";// node count in the job conf
	public static class MapClass extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text>
	{
		private Text intermediatekey= new Text();
		private Text intermediatevalue= new Text();
		public void configure(JobConf job)
		{
			nodes = job.getInt(NODES_KEY, 0);// tasks may run in other JVMs than the driver
		}
		public void map(LongWritable offset, Text value, OutputCollector<Text, Text> output, Reporter reporter)throws IOException 
		{
			String line = value.toString();//read input line
			// Any line containing the letter T anywhere counts as a transpose row, so plain
			// adjacency lines must never contain it.
			if(line.indexOf("T")!=-1)//coming from transpose
			{
				// every reducer key needs every transpose row
				intermediatevalue.set(line);
				// Keys run 1..nodes; with nodes at 0, transpose rows reach no reducer.
				for(int i=1;i<=nodes;i++)
				{
					intermediatekey.set(String.valueOf(i));
					output.collect(intermediatekey, intermediatevalue);
				}
			}
			else
			{
				// Lines are split on a tab; a line without one throws an
				// ArrayIndexOutOfBoundsException here.
				String[] input=line.split("	");//parse input line
				intermediatekey.set(input[0]);
				intermediatevalue.set(input[1]);
				output.collect(intermediatekey, intermediatevalue);
			}	
		}
	}

	public static class Reduce extends MapReduceBase implements Reducer<Text, Text, Text, Text>
	{
		TreeSet targetRows=new TreeSet();
		Text value=new Text();
		public void configure(JobConf job)
		{
			nodes = job.getInt(NODES_KEY, 0);// tasks may run in other JVMs than the driver
		}
		public void reduce(Text key, Iterator<Text> values,OutputCollector<Text, Text> output, Reporter reporter) throws IOException 
		{
			// If several non-transpose values share this key, only the last one read is kept.
			String other=new String();
			while (values.hasNext())
			{
				String line=values.next().toString();
				if(line.indexOf("T")!=-1)
				{
					targetRows.add(line);
				}
				else
					other=line;
			}
			
			// from this point, 'other' contains the distances from 'key' to the other vertices,
			// while each string in 'targetRows' does so for some target vertex
			
			// we want to add them together and find the min to find the distance from 'key' to each of the target vertices
			Iterator<String> stringIter = targetRows.iterator();
			String row;
			
			while (stringIter.hasNext()) {
				
				row = stringIter.next();
				// line is of the form: "targetVertNum	List" where "List" is space separated entries of form "colNum:value"
				String[] input = row.split("	");// parse input line
				String[] cols = input[1].split(" ");
				
				int[] toTarget = new int[nodes];
				int[] fromKey = new int[nodes];
				int pathLength, iter;
				
				// parse the list of distances stored in the 'row' string, skipping its first token
				for(int i=1;i<cols.length;i++)
				{
					String[] entrystr=cols[i].split(":");
					// Column numbers are 1-based; a number of 0 or above nodes throws an
					// ArrayIndexOutOfBoundsException.
					toTarget[Integer.parseInt(entrystr[0])-1]=Integer.parseInt(entrystr[1]);
				}
				
				// same thing above, except that this is the 'other' string
				String[] otherCols=other.split(" ");
				for(int i=0;i<otherCols.length;i++)
				{
					String[] entry=otherCols[i].split(":");
					fromKey[Integer.parseInt(entry[0])-1]=Integer.parseInt(entry[1]);
				}

				// a missing entry means the nodes are not connected;
				// the value for the distance must be large enough to cause the transmitting node to not be picked as the intermediate node
				for(iter=0;iter<nodes;iter++)
				{
					// A stored distance of 0 cannot be told apart from a missing entry, so it also
					// becomes the sentinel.
					if(toTarget[iter]==0)
						toTarget[iter]=10000000;
					if(fromKey[iter]==0)
						fromKey[iter]=10000000;
				}
				
				// distance from a vertex to itself should be set to 0
				toTarget[Integer.parseInt(input[0])-1]=0;
				fromKey[Integer.parseInt(key.toString())-1]=0;
				// 10000000 serves as "no path", so real distances and their sums must stay below
				// it. Example: toTarget 3 and fromKey 4 at the same index give 7.
				int mini=10000000;
				for(iter=0;iter<nodes;iter++)
				{
					// if neither of these are 10000000
					if(toTarget[iter] != 10000000 && fromKey[iter] != 10000000) {
						pathLength=toTarget[iter]+fromKey[iter];
					}
					else
					{
						pathLength=10000000;
					}
					if(mini > pathLength)
						mini=pathLength;
				}
				// Targets that cannot be reached through any vertex produce no output record.
				if(mini!=10000000)
				{
				output.collect(key,new Text(input[0]+":"+String.valueOf(mini)));
				}
			
			}
			
		}
	}
	
	
	
	protected static int printUsage() {
		System.out.println("GraphMultiplication1 parameters: inputdir outputdir #mappers #reducers");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	protected static void printWarning() {
		System.out.print("Line with neither 2 nor 3 tokens \n");

		ToolRunner.printGenericCommandUsage(System.out);

	}
	/**
	 * The main driver for the graph multiplication map/reduce program. Invoke this method to
	 * submit the map/reduce job.
	 */

	public static void main(String[] args) throws Exception 
	{
		int res = ToolRunner.run(new Configuration(), new GraphMultiplication1(),	args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception 
	{
		// The program exits with -2 instead of returning. The arguments are: input, output, node
		// count, map tasks, reduce tasks.
		if (args.length != 5) {
			System.err.println(" 5 command line arguments needed");
			System.err.println(" You gave instead " + args.length);
			System.exit(-2);
		}
		for (int i = 0; i < args.length; i++) {
			System.out.println("Argument " + (i + 1) + ": " + args[i]);
		}
		JobConf conf = new JobConf(getConf(), GraphMultiplication1.class);
		conf.setJobName("GraphMultiplication1");

		// the keys are vertex numbers (strings)
		conf.setOutputKeyClass(Text.class);
		// the values are "vertex:distance" entries (strings)
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(MapClass.class);
		conf.setReducerClass(Reduce.class);
		
		
		Path path = new Path(args[1]);
		// Tasks read the count from the conf, not from this static field.
		nodes = Integer.parseInt(args[2]);
		conf.setInt(NODES_KEY, nodes);
		FileInputFormat.setInputPaths(conf, args[0]);
		FileOutputFormat.setOutputPath(conf, path);
		// In Hadoop the map task count is only a hint; the input splits decide the real number.
		conf.setNumMapTasks(Integer.parseInt(args[3]));
		conf.setNumReduceTasks(Integer.parseInt(args[4]));

		Date startTime = new Date();
		System.out.println("Job started: " + startTime);
	
		// This blocks until the job finishes and throws IOException if the job fails.
		JobClient.runJob(conf);
	
		Date end_time = new Date();
		System.out.println("Job ended: " + end_time);
		System.out.println("The job took "
				+ (end_time.getTime() - startTime.getTime()) / 1000
				+ " seconds.");
		return 0;
	}
	
}
