package Communication;

/**
 * Dispersal modes of a file: the whole file, Rabin's IDA, RAID5 (data chunks plus an XOR parity chunk),
 * RAID0 (striping without parity) and SIDA.
 */
public enum Modes {
	SINGLE, IDA, RAID5, RAID0, SIDA
}
