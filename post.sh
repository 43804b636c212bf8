rm "$TMPDIR/_$F"
done
