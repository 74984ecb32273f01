package com.daltetro.storageview.engine;

/**
 * Compute approximate RAID virtual device IO capacity to support
 * general queueing network models.
 * <p>
 * Basic assumptions:<ul>
 * <li> RAID striping or mirroring policy distributes load over disks
 * according to a random distribution.
 * <li> Read performance is never degraded compared to single disk.
 * <li> RAID5 goes to full-stripe IO to avoid read-modify-write
 *      consumption of IO capacity.
 * </ul>
 */

public class RaidModel{

		public enum DiskType{ Mechanical_SATA, Mechanical_SAS, Mechanical_FC, Mechanical_Generic};
   private static final double EPSILON = 1.0e-20; 

	private double x=0.0;
	private double si=0.0;
	private int numDisks= 0;
	private String type= null;

	public static RaidModel createJbod(int numDisks, DiskType t, double x){
		// JBOD keeps the single-disk service time; numDisks is only recorded.
		return new RaidModel(t + " " + "JBOD", numDisks, x, normalSi()*sFactor(t) );
	}

	public static RaidModel createRaid0(int numDisks, DiskType t, double x){
		// Returns null for fewer than two disks.
		if(numDisks<2) return null;
		// Striping splits service time evenly: Generic with 2 disks gives 0.005*8/3/2, about
		// 0.00667.
		return new RaidModel(t + " " + "RAID0", numDisks, x, normalSi()*sFactor(t)/numDisks );
	}

	public static RaidModel createRaid1(DiskType t, double u1, double x){
		// u1 must lie in (EPSILON, 1]; otherwise null.
		if( (u1>1.0) || (u1< EPSILON)) return null;
		// u1/2 + (1-u1): with u1=0.5, the factor is 0.75 of single-disk time.
		return new RaidModel(t + " " + "RAID1", 2, x, normalSi()*sFactor(t)*(u1/2.0+(1.0-u1)) );
	}

	/**
		numDisks includes parity disk(s), maybe multiple, which is not subtracted from numDisks.
	*/
	public static RaidModel createRaid5(int numDisks, DiskType t, double u1, double x){
		// RAID5 needs at least three disks and u1 in (EPSILON, 1]; otherwise null.
		if(numDisks<3) return null;
		if( (u1>1.0) || (u1< EPSILON)) return null;
		// A read costs one disk I/O and a write four; divides by numDisks-1 data disks: FC, 6 disks,
		// u1=0.7 gives 0.005*(10/9)*(0.7+1.2)/5 = 0.002111.
		return new RaidModel(t + " " + "RAID5", numDisks, x, normalSi()*sFactor(t)*(u1+4.0*(1.0-u1))/(numDisks-1.0) );
	}

   

   /**
   	Return a relative service time factor depending on disk type.
   	NOTE: The capacity model does not introduce a stripe effect for Si as we are trying to measure disk capacity, 
	an upper bound.
   */
		private static double sFactor( DiskType t){
			// SAS keeps factor 1.0; other types are scaled relative to it.
			double result=1.0;
			if( t == DiskType.Mechanical_SATA) result *= 8./3.;
			else if( t == DiskType.Mechanical_FC) result *= 10./9.;
			else if( t == DiskType.Mechanical_Generic) result *= 8./3.; 
			return result;
		}

	/** Normal single-disk service time, used as an upper bound for all disk types. */
	private static double normalSi(){
		return 0.005;
	}

   public double getSi(){return si;}
   public int getNumDisks(){return numDisks;}
   public String getType(){return type;}

	private RaidModel(String type, int numDisks, double x, double si){
		this.type= type;
		this.numDisks= numDisks;
		this.x= x;
		this.si= si;
	}

   public OqnDevice createOqn(){
		return SimpleOqnDevice.createXiSi(type,x,si);
	}


   public static void main(String args[]){
		System.out.println("RAID type     Disks       Si      Max X");

   	RaidModel raid=null;
		double si=0.0;

		si= createJbod(1, DiskType.Mechanical_Generic, 1.0 ).getSi();
		System.out.println(" JBOD           1        " + si + "   " + (1.0/si));

		si= createRaid0(2, DiskType.Mechanical_Generic, 1.0 ).getSi();
		System.out.println(" RAID0          2        " + si + "   " + 1.0/si);

		si= createRaid1(DiskType.Mechanical_Generic, 1.0/2., 1.0 ).getSi();
		System.out.println(" RAID1          2        " + si + "   " + 1.0/si);

		raid= createRaid5(6, DiskType.Mechanical_FC, 7./10., 1.0 );
		si= raid.getSi();
		System.out.println(" " + raid.getType() +" " + raid.getNumDisks() + "  " + si + "   " + 1.0/si);

		si= createRaid5(14, DiskType.Mechanical_Generic, 8./10., 1.0 ).getSi();
		System.out.println(" RAID5         14        " + si + "   " + 1.0/si);

	}

};
