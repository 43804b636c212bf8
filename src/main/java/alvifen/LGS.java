package alvifen;

public class LGS {
	
	//solves the system of linear equations A*x=b (gaussian elimination with partial pivoting), A and b stay unchanged
	public static double[] solve(double[][] A, double[] b) {
		// n comes from b; A needs at least n rows and n columns, and any extra ones are ignored
		int n = b.length;
		
		//work on copies
		double[][] M = new double[n][];
		double[] y = b.clone();
		for (int row=0;row<n;row++) {
			M[row] = A[row].clone();
		}
		
		//elimination
		for (int column=0;column<n;column++) {
			//pivot: row with the largest value in this column
			int pivot = column;
			for (int row=column+1;row<n;row++) {
				if (Math.abs(M[row][column]) > Math.abs(M[pivot][column])) {
					pivot = row;
				}
			}
			// swap the y entry too, so each row keeps its own right side
			double[] swapRow = M[column];
			M[column] = M[pivot];
			M[pivot] = swapRow;
			double swap = y[column];
			y[column] = y[pivot];
			y[pivot] = swap;
			
			for (int row=column+1;row<n;row++) {
				// a singular A gives a zero pivot here, which yields Infinity or NaN, not an
				// exception
				double factor = M[row][column]/M[column][column];
				for (int k=column;k<n;k++) {
					M[row][k] -= factor*M[column][k];
				}
				y[row] -= factor*y[column];
			}
		}
		
		//back substitution
		double[] x = new double[n];
		for (int row=n-1;row>=0;row--) {
			double sum = y[row];
			for (int k=row+1;k<n;k++) {
				sum -= M[row][k]*x[k];
			}
			x[row] = sum/M[row][row];
		}
		return x;
	}
}
