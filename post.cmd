del "tmp\_%%f"
)
